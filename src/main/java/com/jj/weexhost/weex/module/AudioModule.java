/*
 * Plays one of a few bundled sounds through a single static MediaPlayer shared by all module
 * objects. Only one sound plays at a time, and a play call is ignored while a sound is active.
 * count sets how many times the sound plays, and 0 means loop until stop. The completion listener
 * counts down the remaining repeats and then releases the player, clearing the static field so the
 * next play can start.
 */
package com.jj.weexhost.weex.module;

import android.content.Context;
import android.media.MediaPlayer;
import android.support.annotation.Nullable;

import com.jj.weexhost.R;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.common.WXModule;

/**
 * 声音播放模块
 */
public class AudioModule extends WXModule {

    @Nullable
    public static MediaPlayer mMediaPlayer;
    /**
     * Repeats still owed after the current playback; the counter belongs to each module object,
     * while the player is static.
     */
    private int calCount = 0; //次数计数器

    /**
     * 播放声音
     * @param soundType 声音类型
     * @param count 播放次数
     */
    @JSMethod
    public void play(Integer soundType,Integer count ){
        if(soundType==null)soundType=0;
        if(count==null)count=1;
        Context mContext = mWXSDKInstance.getContext();
        if (mMediaPlayer != null){ //播放未结束，返回
            return;
        }
        // e.g. count 3 sets calCount to 2: the first play starts here, two completions restart it,
        // and the third completion releases the player.
        calCount=count-1; //默认播放1次
        mMediaPlayer = MediaPlayer.create(mContext,getSoundResid(soundType));
        // With count 0, looping is on and no completion listener is set, so only stop ends the
        // sound.
        mMediaPlayer.setLooping(count==0); //0表示无限循环播放
        mMediaPlayer.start();
        if(count>0) {
            mMediaPlayer.setOnCompletionListener((mp)-> {
                //剩余次数为0则结束，否则重复播放
                if (calCount == 0) {
                    mMediaPlayer.stop();
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                } else {
                    mp.start();
                    calCount--;
                }
            });
        }
    }

    /**
     * 停止播放声音
     */
    @JSMethod
    public void stop( ){
        Context mContext = mWXSDKInstance.getContext();
        if(mMediaPlayer!=null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
        }
        mMediaPlayer = null;

    }

    /**
     * Unknown types fall back to the same sound as type 0.
     */
    private int getSoundResid(int type){
        switch (type){
            case 0:
                return R.raw.qr;
            case 1:
                return R.raw.wrong2;
            case 2:
                return R.raw.test;
            default:
                return R.raw.qr;
        }
    }

}
