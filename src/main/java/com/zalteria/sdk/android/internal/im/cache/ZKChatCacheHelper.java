/*
 * Process-wide lazy cache of chats keyed by chat id and filled from IMChatDAO on a miss. getChat
 * returns a cached entry, or loads, stores and returns the DAO result. clearChat and
 * removeAllCache drop one entry or all entries, so the next getChat reloads from the DAO.
 */
package com.zalteria.sdk.android.internal.im.cache;

import com.zalteria.sdk.android.ZKChat;
import com.zalteria.sdk.android.internal.im.ZKChatImpl;
import com.zalteria.sdk.android.internal.main.dao.IMChatDAO;

import java.util.HashMap;

public class ZKChatCacheHelper {
    private static ZKChatCacheHelper zkChatCacheHelper;

    HashMap<String, ZKChat> chatCache = new HashMap<>();

    private ZKChatCacheHelper() {

    }

    public static ZKChatCacheHelper getInstance() {
        if (zkChatCacheHelper == null) {
            zkChatCacheHelper = new ZKChatCacheHelper();
        }
        return zkChatCacheHelper;
    }

    public void clearChat(String chatId) {
        chatCache.remove(chatId);
    }

    public ZKChat getChat(String chatId){
        if(chatCache.containsKey(chatId))
        {
            return chatCache.get(chatId);
        }
        else {
            ZKChatImpl zkChat = IMChatDAO.getInstance().getChat(chatId);
            // A null result is not cached, so a chat the DAO lacks is looked up again on every
            // call.
            if(zkChat != null) {
                chatCache.put(chatId, zkChat);
            }
            return zkChat;
        }
    }

    public void removeAllCache(){
        chatCache.clear();
    }
}
