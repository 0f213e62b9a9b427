/*
 * Signs in a new number so the SDK has a user and a chat table, creates chats through IMChatDAO,
 * and sets their badges and last-message columns. It then runs the app's criteria through the IM
 * manager's query and compares the chat ids returned, in order. The second test lowers the
 * database's user_version and drops the open database, so the next query reopens it as an update
 * would, and the chat written before must still be there.
 */
package com.zalteria.sdk.android.internal.main.query;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;

import com.belbelio.android.StandIns;
import com.zalteria.sdk.android.SdkSession;
import com.zalteria.sdk.android.ZKChat;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZKQueryOperator;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.chat.ZKChatQuery;
import com.zalteria.sdk.android.internal.im.ZKIMDataManager;
import com.zalteria.sdk.android.internal.main.dao.IMChatDAO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.query.ChatCriteriaFactory;
import app.query.ChatOrderByFactory;

/**
 * Chat queries built with the app's factories (app.query) and run by the IM manager's query over
 * the signed-in user's chat table: the chats each criterion selects and the order it returns them.
 */
@RunWith(RobolectricTestRunner.class)
public class ZKChatQueryImplTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIns.start();
    }

    /**
     * SDK state lasts as long as the JVM, so each test signs out when done; each test also
     * registers a different number.
     */
    @After
    public void signOut() throws Exception {
        SdkSession.logout();
    }

    @Test
    public void criteriaSelectTheChatsTheyNameAndOrderByReturnsThemInOrder() throws Exception {
        // register returns only once the registration's validation id is cleared, so the chats
        // below belong to this user.
        SdkSession.register("7911123463", "GB", "447911123463");
        IMChatDAO chats = IMChatDAO.getInstance();
        // Six chats: one with a single member, a group, a group that was left, a half group with
        // no name, one whose id holds an apostrophe, and one being deleted.
        long anna = chats.createChat("+46701234567", "anna@chat", "Anna", false, ZKChat.ZKChatState.Created);
        long team = chats.createChat("+46701234567,+46701234568", "team@chat", "Team", true, ZKChat.ZKChatState.Created);
        long old = chats.createChat("+46701234569,+46701234568", "old@chat", "Old", true, ZKChat.ZKChatState.Left);
        chats.createChat("+46701234567,+46701234569", "news@chat", "", false, ZKChat.ZKChatState.Created,
                ZKChat.ZKChatType.HalfGroup, "");
        chats.createChat("+353871234567", "o'brien@chat", "O'Brien", false, ZKChat.ZKChatState.Created);
        long gone = chats.createChat("+46701234560", "gone@chat", "Gone", false, ZKChat.ZKChatState.Deleting);
        // Badges are 3, 5 and 9; the next assert expects only old then anna, so the chat being
        // deleted is not returned, and badgeCount(false) gives 5 before 3.
        chats.updateBadge(anna, 3);
        chats.updateBadge(old, 5);
        chats.updateBadge(gone, 9);
        // Team's last sender is the user's own number, so Self selects only team; old has an empty
        // sender, so Others selects only anna; old's time, which ends in 1000, is under the
        // threshold, which ends in 1500.
        lastMessage(anna, "+46701234567", 1700000002000L);
        lastMessage(team, "+447911123463", 1700000003000L);
        lastMessage(old, "", 1700000001000L);

        assertEquals(Arrays.asList("old@chat", "anna@chat"), ids(query()
                .where(ChatCriteriaFactory.badgeCriteria(ZKQueryOperator.GREATER_THAN, 0))
                .orderBy(ChatOrderByFactory.newChatOrderBy().badgeCount(false))));
        // Old is excluded because it was left; news is a half group, not a group.
        assertEquals(Arrays.asList("team@chat"), ids(query()
                .where(ChatCriteriaFactory.groupChatsCriteria())
                .add(ChatCriteriaFactory.excludeLeftChatsCriteria())));
        assertEquals(Arrays.asList("news@chat"), ids(query().where(ChatCriteriaFactory.halfGroupChatsCriteria())));
        // The apostrophe in the id must be matched literally, not end a quoted SQL string.
        assertEquals("o'brien@chat", query().where(ChatCriteriaFactory.forChatIdCriteria("o'brien@chat")).get().getChatId());
        // The primary key returned by createChat, cast to int.
        assertEquals("anna@chat", query().where(ChatCriteriaFactory.forPrimaryIdCriteria((int) anna)).get().getChatId());
        assertEquals(Arrays.asList("team@chat"), ids(query()
                .where(ChatCriteriaFactory.lastSenderCriteria(ZKMessage.ZKMessageSenderType.Self))));
        assertEquals(Arrays.asList("anna@chat"), ids(query()
                .where(ChatCriteriaFactory.lastSenderCriteria(ZKMessage.ZKMessageSenderType.Others))));
        assertEquals(Arrays.asList("anna@chat", "team@chat"), ids(query()
                .where(ChatCriteriaFactory.lastMessageTimeCriteria(ZKQueryOperator.GREATER_THAN, 1700000001500L))
                .orderBy(ChatOrderByFactory.newChatOrderBy().lastMessageTime(true))));
        // newest first, one page at a time
        ZKChatQuery byIndex = query().where(ChatCriteriaFactory.excludeLeftChatsCriteria())
                .orderBy(ChatOrderByFactory.newChatOrderBy().index(false));
        // Besides the left chat, the expected list also leaves out the chat being deleted, and it
        // is newest index first.
        assertEquals(Arrays.asList("o'brien@chat", "news@chat", "team@chat", "anna@chat"), ids(byIndex));
        // The expected page starts after the first chat and holds two.
        assertEquals(Arrays.asList("news@chat", "team@chat"), ids(byIndex.getList(1, 2)));
    }

    @Test
    public void chatsStayWhenTheAppUpdateOpensADatabaseOfTheVersionBefore() throws Exception {
        SdkSession.register("7911123464", "GB", "447911123464");
        IMChatDAO.getInstance().createChat("+46701234567", "anna@chat", "Anna", false, ZKChat.ZKChatState.Created);
        // The database as the release before left it; the update's first start opens it anew.
        ZKIMDataManager.getInstance().execSQL("PRAGMA user_version = 20");
        // The next query opens the database again and finds version 20 stored in it.
        ZKIMDataManager.clearDBInstance();

        assertEquals(Arrays.asList("anna@chat"), ids(query()));
    }

    private static ZKChatQuery query() {
        return ZalteriaSDK.getIMManager().getZKChatQuery();
    }

    /** The last-message columns, as IMChatDAO.updateLastMessageInChat writes them. */
    private static void lastMessage(long chatPk, String sender, long timestamp) {
        // The values are written straight into the Chat row with the given _id.
        ContentValues values = new ContentValues();
        values.put("lastSender", sender);
        values.put("lastMsgTS", timestamp);
        ZKIMDataManager.getInstance().update("Chat", values, "_id = ?", new String[] {String.valueOf(chatPk)});
    }

    /**
     * Chat ids in the order the query returns them, so the asserts check order as well as which
     * chats match.
     */
    private static List<String> ids(ZKChatQuery query) {
        return ids(query.getList());
    }

    private static List<String> ids(List<ZKChat> list) {
        List<String> ids = new ArrayList<>();
        for (ZKChat chat : list) {
            ids.add(chat.getChatId());
        }
        return ids;
    }
}
