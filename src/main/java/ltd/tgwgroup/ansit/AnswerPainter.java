package ltd.tgwgroup.ansit;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

final class AnswerPainter {
    static final String SAMPLE = "答案预览\n\n这里会显示本次识屏的解答。\n\n"
            + "拖动框体改变位置，拖动四角改变大小。背景透明度可以在下方调整。\n\n"
            + "设置会保留，下次解答使用你保存的布局。";
    static void draw(Canvas canvas, String answer, int width, int height, int screenWidth, int screenHeight, OverlayConfig config) {
        // All sizes scale to the shorter screen side over 1200. A 1080-pixel side gives density
        // 0.9, so the margins are 30.6 and 27 pixels.
        float density=Math.min(screenWidth,screenHeight)/1200f; float margin=34f*density; float vertical=30f*density;
        int textWidth=Math.max(1,(int)(width-margin*2f)); int textHeight=Math.max(1,(int)(height-vertical*2f));
        TextPaint textPaint=new TextPaint(Paint.ANTI_ALIAS_FLAG); textPaint.setTypeface(Typeface.DEFAULT); textPaint.setColor(Color.WHITE);
        // Answers over 12,000 chars are cut and marked before layout, which bounds the cost of
        // each layout pass.
        String text=answer.length()>12_000?answer.substring(0,12_000)+"…（答案过长）":answer; StaticLayout layout=null;
        // Step the text size down from 40 to 28 until the layout fits the box height.
        for(int sp=40;sp>=28;sp-=2){ textPaint.setTextSize(sp*density); layout=StaticLayout.Builder.obtain(text,0,text.length(),textPaint,textWidth).setIncludePad(false).setLineSpacing(6f*density,1f).build(); if(layout.getHeight()<=textHeight) break; }
        // If even size 28 overflows, the line count is capped to what fits and the text ends in an
        // ellipsis. At least one line is always kept.
        if(layout.getHeight()>textHeight){ int maxLines=Math.max(1,(int)(textHeight/(textPaint.getFontSpacing()+6f*density))); layout=StaticLayout.Builder.obtain(text,0,text.length(),textPaint,textWidth).setIncludePad(false).setLineSpacing(6f*density,1f).setMaxLines(maxLines).setEllipsize(TextUtils.TruncateAt.END).build(); }
        Paint background=new Paint(Paint.ANTI_ALIAS_FLAG); background.setColor(Color.rgb(34,38,48)); background.setAlpha(config.backgroundAlpha());
        canvas.drawRoundRect(0,0,width,height,28f*density,28f*density,background); int saved=canvas.save();
        // The clip keeps overflow inside the box. restoreToCount undoes the clip and translate
        // even if drawing throws.
        try{canvas.clipRect(0,0,width,height);canvas.translate(margin,vertical);layout.draw(canvas);}finally{canvas.restoreToCount(saved);}
    }
    private AnswerPainter(){}
}
