package com.belbelio.android;

import org.junit.After;
import org.junit.BeforeClass;

/**
 * The messaging tests' common part: the stand-ins start once for the class, and the chat that a
 * test opened with a friend (FriendChat) is closed after it.
 */
abstract class FriendChatCase {
    FriendChat chat;

    @BeforeClass
    public static void server() throws Exception {
        StandIns.start();
    }

    @After
    public void tearDown() {
        if (chat != null) {
            chat.close();
        }
    }
}
