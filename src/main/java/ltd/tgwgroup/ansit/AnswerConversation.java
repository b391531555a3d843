package ltd.tgwgroup.ansit;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * History stops at 32 turns or 20,971,520 (20 MiB) counted chars. Each append adds both string
 * lengths plus a flat 64. limitReached latches full until reset.
 */
final class AnswerConversation { static final int MAX_TURNS=32; static final long MAX_CHARS=20_971_520; static final String HISTORY_PROMPT="请解答当前截图中的主要问题，直接给出答案和必要说明。"; private final List<JSONObject> messages=new ArrayList<>(); private int turns; private long chars; private boolean full; synchronized List<JSONObject> snapshot(){return new ArrayList<>(messages);} synchronized boolean full(){return full;} synchronized void markFull(){full=true;} synchronized void reset(){messages.clear();turns=0;chars=0;full=false;} boolean limitReached(){synchronized(this){if(turns>=MAX_TURNS||chars>=MAX_CHARS){full=true;return true;}return false;}} synchronized void append(String jpeg,String answer){try{messages.add(LlmCall.imageMessage(jpeg,HISTORY_PROMPT));messages.add(LlmCall.assistantMessage(answer));}catch(Exception e){throw new IllegalStateException("Invalid conversation message",e);}turns++;chars+=jpeg.length()+answer.length()+64L;} synchronized int turns(){return turns;} }
