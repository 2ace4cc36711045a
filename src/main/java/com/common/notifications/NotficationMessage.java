/*
 * Holds one scheduled reminder and copies it between Intent extras and the "funm_push"
 * SharedPreferences file. Intents carry every field, including the id. Preferences store each
 * field under its name with the id appended, so the id acts as the slot number and must be set
 * before a slot is read, written or removed. A slot with no stored flag reads back with a null
 * flag, which callers treat as an empty slot.
 */
package com.common.notifications;

import android.content.Intent;
import android.content.SharedPreferences;

public class NotficationMessage{

    /**
     * Wall-clock time in milliseconds at which the alarm fires.
     */
    private long pushTime;
    private int id;
    private String flag;
    private int iconId;
    private String message;
    private String ActivityName;

    public void initWithdIntent(Intent intent){
        pushTime = intent.getLongExtra("pushTime",0);
        id = intent.getIntExtra("id",0);
        flag = intent.getStringExtra("flag");
        iconId = intent.getIntExtra("iconId",0);
        message = intent.getStringExtra("message");
        ActivityName = intent.getStringExtra("ActivityName");
    }

    public void saveInIntent(Intent intent){
        intent.putExtra("pushTime",pushTime);
        intent.putExtra("id",id);
        intent.putExtra("flag",flag);
        intent.putExtra("iconId",iconId);
        intent.putExtra("message",message);
        intent.putExtra("ActivityName",ActivityName);
    }

    /**
     * The id itself is not read here. For id 2 this reads "pushTime2", "flag2" and so on, falling
     * back to 0 or null for absent keys.
     */
    public void initWithSharedPreferences(SharedPreferences sp){
        pushTime = sp.getLong("pushTime"+id,0);
        flag = sp.getString("flag"+id,null);
        iconId = sp.getInt("iconId"+id,0);
        message = sp.getString("message"+id,null);
        ActivityName = sp.getString("ActivityName"+id,null);
    }

    public void saveInSharedPreferences(SharedPreferences sp){
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("pushTime"+id,pushTime);
        editor.putString("flag"+id,flag);
        editor.putInt("iconId"+id,iconId);
        editor.putString("message"+id,message);
        editor.putString("ActivityName"+id,ActivityName);
        // commit writes synchronously, so the slot is on disk before the caller continues.
        editor.commit();
    }

    public void removeSharedPreferences(SharedPreferences sp){
        SharedPreferences.Editor editor = sp.edit();
        editor.remove("pushTime"+id);
        editor.remove("flag"+id);
        editor.remove("iconId"+id);
        editor.remove("message"+id);
        editor.remove("ActivityName"+id);
        editor.commit();
    }

    public long getPushTime() {
        return pushTime;
    }

    public int getId() {
        return id;
    }

    public String getFlag(){return flag;}
    public int getIconId() {
        return iconId;
    }

    public String getMessage() {
        return message;
    }

    public String getActivityName(){return ActivityName;}

    public void setPushTime(long pushTime) {
        this.pushTime = pushTime;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setFlag(String f){flag=f;}
    public void setIconId(int iconId) {
        this.iconId = iconId;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setActivityName(String name){ActivityName=name;}

    /**
     * Resolves the stored activity name by reflection and returns null when no name is stored or
     * the class cannot be found; the receiver then posts no notification.
     */
    Class<?> getActivityClass(){
        Class c = null;
        if(ActivityName!=null){
            try{
                c = Class.forName(ActivityName);
            }catch (ClassNotFoundException e) {
            }
        }
        return c;
    }
}
