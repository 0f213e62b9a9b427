/*
 * Returns a new SDK chat ordering object on each call, seen only through its public interface.
 */
package app.query;

import com.zalteria.sdk.android.chat.ZKChatOrderBy;
import com.zalteria.sdk.android.internal.main.query.ZKChatOrderByImpl;

public final class ChatOrderByFactory {

    public static ZKChatOrderBy newChatOrderBy() {
        return new ZKChatOrderByImpl();
    }
}
