/*
 * Gathers constants used across the SDK: dial prefixes, string keys, push-type names, limits and
 * storage paths. Most are final, but ATTACHMENT_ENCODING_TYPE, ACTIVE_CALL_ID and AUTH_REALM are
 * plain static fields any code can reassign, so they act as shared mutable state. ROOT_FOLDER and
 * CONTACT_IMAGE_KEY are computed during class initialization. The first access to a field that is
 * not a compile-time constant therefore runs Environment.getExternalStorageDirectory and
 * WebApiClientV2.getTrimDomainName.
 */
package com.zalteria.sdk.android.internal.common;

import android.os.Environment;

import com.zalteria.sdk.android.internal.common.webapi.WebApiClientV2;

import java.io.File;

public class ConstantUtil {
	public static final String PSTN_NUMBER_PREFIX = "**2";
	public static final String ZALTERIA_UUID_CALL_PREFIX = "*1";
	public static final String FREEPHOO_NUMBER_PREFIX = "**4";
	public static final String ZALTERIA_NUMBER_DIRECT_PREFIX = "*2";
	public static final String NEW_PSTN_NUMBER_PREFIX = "*3";

	public static final String TERMINATING_NUMBER = "terminatingNumber";
	public static final String ORIGINATING_NUMBER = "originatingNumber";
	public static final String NETWORK_ID = "networkId";
	public static final String NETWORK_CODE = "networkCode";
	public static final String MESSAGE_TYPE = "messageType";
	public static final String ACCEPT_AGREEMENT = "acceptAgreement";
	public static final String CALLER_NAME = "callerName";

	public static final String SUCCESS = "1";
	public static final String C2DM = "c2dm";
	public static final String FES = "fes";
	public static final String XMPP = "xmpp";
	public static final String PUSH_TYPE = "pushType";

	/**
	 * Not final, so an assignment anywhere changes the value for every later reader.
	 */
	public static String ATTACHMENT_ENCODING_TYPE = "AES";
	
    public static final String PRINCIPAL_PROFILE_ID = "principal";
	public static final String ANY_FIELD_IS_NULL = "anyFieldIsLeftBlank";

	public static final String DELETE_MESSAGE_BODY = "__MSG_DELETED__";

	public static final int TOTAL_NUMBER_OF_MISSED_CALL = 15;

	/**
	 * Starts at -1 and is mutable process-wide state that any code can overwrite.
	 */
	public static int ACTIVE_CALL_ID = -1; // Current Active Call Id

	public static final int PENDING_INVITATION_RETRY_COUNT = 5;
    public static final int PRIMARY_GOOGLE_ACCOUNT_POSITION = 0;

	/**
	 * Evaluated once at class load and ends with a separator, so the logging folder is that path
	 * plus "ZalteriaLog".
	 */
	public static final String ROOT_FOLDER = Environment.getExternalStorageDirectory().getPath() + File.separator;
    public static final String ZALTERIA_LOGGING_ROOT_FOLDER = ROOT_FOLDER + "ZalteriaLog";

	/**
	 * The array reference is final, but its elements can still be replaced.
	 */
	public static final String[] permissions = new String[] { "offline_access",
			"publish_stream", "user_photos", "publish_checkins",
			"photo_upload" };

	public static String AUTH_REALM = "*";

	public static final long MESSAGE_FAILED_STATUS_TIME = 300000; // 5
																	// minutes

	public static final String CONTACT_IMAGE_KEY = WebApiClientV2.getTrimDomainName();
}
