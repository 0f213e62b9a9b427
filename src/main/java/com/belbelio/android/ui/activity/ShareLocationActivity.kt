package com.belbelio.android.ui.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Bitmap
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier

import com.belbelio.android.ui.activity.ui.theme.VykeTheme
import com.belbelio.android.util.ChatUtil
import com.belbelio.android.util.MessageUtils
import com.zalteria.sdk.android.ZKMessage
import com.zalteria.sdk.android.ZKParticipant

import java.io.ByteArrayOutputStream

/**
 * Screen for picking a location and sending it as a location message, either to an existing chat
 * or to one created on send.
 */
class ShareLocationActivity : ComponentActivity() {
    private var participants: ArrayList<ZKParticipant>? = null
    private var mForNewMsg: Boolean = false
    private var mChatId: Long = 0

    // Crops the bitmap to at most 600x600 around its center and encodes it as a low-quality JPEG.
    @SuppressLint("UseValueOf")
    private fun getThumbnail(thumbnail: Bitmap?): ByteArray? {
        try {
            var bm = thumbnail
            val height = 600
            // A null thumbnail throws here and ends up as a null preview. Only the side over 600
            // is cut: 1000x800 crops 600x600 from (200, 100), and 1000x400 crops 600x400 from
            // (200, 0).
            if (bm!!.height > height || bm.width > 600) {
                var startY = 0
                var startX = 0
                var magicNumberHeight = bm.height
                var magicNumberWidth = bm.width
                if (bm.height > height) {
                    magicNumberHeight = height
                    startY = bm.height / 2 - height / 2
                }
                if (bm.width > 600) {
                    magicNumberWidth = 600
                    startX = bm.width / 2 - 600 / 2
                }
                if (startX < 0) startX = 0
                if (startY < 0) startY = 0
                bm = Bitmap.createBitmap(bm, startX, startY, magicNumberWidth, magicNumberHeight)
            }
            val baos = ByteArrayOutputStream()
            // Quality 25 keeps the attached preview small.
            bm.compress(Bitmap.CompressFormat.JPEG, 25, baos)
            return baos.toByteArray()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    internal fun sendLocation(thumbnail: Bitmap?, latitude: Double, longitude: Double) {
        // In the new-message flow the chat exists only once a location is chosen. A negative id
        // means creation failed, so nothing is sent and the screen stays open.
        if (mForNewMsg) {
            mChatId = ChatUtil.createChat(participants, this, false)
            if (mChatId < 0) {
                return
            }
        }
        val util = MessageUtils(mChatId)
        util.setLocation(latitude, longitude)
        util.setAttachmentPreview(getThumbnail(thumbnail))
        util.attachmentType = ZKMessage.ZKAttachmentType.LOCATION
        util.sendMessage()

        // Only the new-message flow reports RESULT_OK and jumps to the conversation. Otherwise the
        // screen just closes back to the caller.
        if (mForNewMsg) {
            setResult(Activity.RESULT_OK)
            ChatUtil.openConversationPage(this, mChatId)
        }
        finish()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = intent.extras
        if (bundle != null) {
            // Without extras mChatId stays 0; with extras but no id it is -1.
            mChatId = bundle.getLong(INTENT_CHAT_ID, -1)
            mForNewMsg = bundle.getBoolean(INTENT_FOR_NEW_MSG, false)
            mForNewMsg = bundle.getBoolean(INTENT_FOR_NEW_MSG, false)
            participants =
                bundle.getSerializable(INTENT_FOR_PARTICIPANTS) as ArrayList<ZKParticipant>?
        }
        setContent {
            VykeTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    ShareLocationScreen(onDone = { thumbnail, lat, long ->
                        sendLocation(thumbnail, lat, long)
                    }, onCancel = {
                        finish()
                    })
                }
            }
        }

    }



    companion object {

        private const val INTENT_CHAT_ID = "intent_chat_id"
        private const val INTENT_FOR_NEW_MSG = "intent_for_new_msg"
        private const val INTENT_FOR_PARTICIPANTS = "intent_for_participants"

        /**
         * Builds the extras that onCreate reads back, so the keys must stay the same on both
         * sides.
         */
        fun getBundle(
            chatId: Long,
            forNewMsg: Boolean,
            participants: ArrayList<ZKParticipant>?
        ): Bundle {

            val bundle = Bundle()
            bundle.putLong(INTENT_CHAT_ID, chatId)
            bundle.putBoolean(INTENT_FOR_NEW_MSG, forNewMsg)
            bundle.putSerializable(
                INTENT_FOR_PARTICIPANTS,
                participants
            )
            return bundle
        }


    }
}
