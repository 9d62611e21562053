/*
 * Tests the chat screen and the ChatNotify service for RETURNING_USER, whose sample conversation
 * holds one staff message. staffReply appends a staff message for that user straight into the
 * server's data file, and messages reads that array back. The first test sends two texts, a blank
 * one that must be dropped, and a picture chosen through a content request. It then checks the
 * server's copy and each row's layout once a staff reply arrives at the next poll. The second
 * starts the service, waits for its first poll, and expects a later staff reply to raise a
 * notification that opens Chat.
 */
package com.example.hfs3.ui.theme

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.example.hfs3.R
import com.example.hfs3.RETURNING_USER
import com.example.hfs3.Stub
import com.example.hfs3.app
import com.example.hfs3.logIn
import com.example.hfs3.settle
import com.example.hfs3.waitUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ChatTest {

    @Before
    fun setUp() {
        Stub.reset()
        logIn(RETURNING_USER)
    }

    private fun messages() = Stub.data().getJSONArray("messages")

    private fun staffReply(text: String) = Stub.edit {
        it.getJSONArray("messages").put(JSONObject().put("userId", RETURNING_USER).put("from", "staff").put("text", text))
    }

    @Test
    fun sendsTextAndPicturesAndShowsStaffReplies() {
        val chat = Robolectric.buildActivity(Chat::class.java).setup().get()
        val adapter = chat.findViewById<RecyclerView>(R.id.recyclerView).adapter!!
        // One item at first: the staff message already in the sample data.
        waitUntil("the conversation") { adapter.itemCount == 1 }
        val input = chat.findViewById<EditText>(R.id.chatEditText)

        val send = chat.findViewById<ImageButton>(R.id.sendButton)
        listOf("มือแดงค่ะ", "ปวดเล็กน้อย").forEachIndexed { i, text ->
            input.setText(text)
            send.performClick()
            // The input clears as soon as the text is sent, before the server has it.
            assertEquals("", input.text.toString())
            // The server starts with 1 message, so after text i (counting from 0) it holds 2 + i:
            // 2, then 3.
            waitUntil("the text on the server") { messages().length() == 2 + i }
        }
        // A whitespace-only text must not be sent, so the count stays at 3.
        input.setText("  ")
        send.performClick()
        settle()
        assertEquals(3, messages().length())

        chat.findViewById<ImageButton>(R.id.sendImageButton).performClick()
        val request = shadowOf(chat).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        assertEquals("image/*", request.intent.type)
        // A real 8×8 PNG in a temp file, returned as a file Uri, so the app reads actual bytes.
        val picture = File.createTempFile("hand", ".png").apply { deleteOnExit() }
        picture.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(chat).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        assertEquals(View.VISIBLE, chat.findViewById<ImageView>(R.id.photoPreview).visibility)
        val confirm = chat.findViewById<Button>(R.id.confirmSendButton)
        confirm.performClick()
        // The confirm button hides as soon as the picture is sent.
        assertEquals(View.GONE, confirm.visibility)
        waitUntil("the picture on the server") { messages().length() == 4 }
        val sent = messages().getJSONObject(3)
        assertEquals(RETURNING_USER, sent.getString("from"))
        // The "image" field must decode from Base64 to exactly as many bytes as the file holds.
        assertEquals(picture.length().toInt(), Base64.decode(sent.getString("image"), Base64.DEFAULT).size)

        staffReply("ทายูเรียครีมวันละ 2 ครั้งนะคะ")
        // Moves the looper clock 3 s so the chat screen's next poll runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        waitUntil("the reply") { adapter.itemCount == 5 }
        // Expected order: the sample staff message, the two own texts, the own picture, then the
        // new reply; staff rows use the "other" layouts.
        assertEquals(
            listOf(R.layout.item_text_other, R.layout.item_text_me, R.layout.item_text_me, R.layout.item_image_me, R.layout.item_text_other),
            (0 until 5).map { adapter.getItemViewType(it) }
        )
    }

    @Test
    fun staffReplyRaisesNotificationThatOpensChat() {
        // Only create is called; the service then polls by itself.
        Robolectric.buildService(ChatNotify::class.java).create()
        // A log under the service's tag marks its first poll, which ran before the reply was
        // added, so the existing message must raise no notification.
        waitUntil("the first poll") { ShadowLog.getLogsForTag("ChatNotifyService").isNotEmpty() }
        val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertTrue(shadowOf(notificationManager).allNotifications.isEmpty())

        staffReply("ส่งรูปมือมาให้ดูหน่อยค่ะ")
        // Ten seconds of looper time covers the service's next poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        waitUntil("the notification") { shadowOf(notificationManager).allNotifications.isNotEmpty() }
        val notification = shadowOf(notificationManager).allNotifications[0]
        assertEquals(Chat::class.java.name, shadowOf(notification.contentIntent).savedIntent.component?.className)
    }
}
