/*
 * Checks the photo screen under Robolectric against server data that Stub resets before each test,
 * with FIRST_TIME_USER logged in. One test feeds two fake camera results through the shadow
 * activity and saves. It then idles the main looper until the screen finishes, and reads the
 * server's data file to confirm a single upload carrying both photos. Another test saves with no
 * photos and checks that the server's photos array stays empty. The last checks that the
 * pain-level button starts HFSLevel.
 */
package com.example.hfs3

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.provider.MediaStore
import android.widget.Button
import android.widget.ImageButton
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HFSPhotoTest {

    @Before
    fun setUp() {
        Stub.reset()
        logIn(FIRST_TIME_USER)
    }

    @Test
    fun photosFromTheCameraGoToTheStaff() {
        val screen = Robolectric.buildActivity(HFSPhoto::class.java).setup().get()
        // Each round clicks the camera button, takes the capture request the activity started and
        // answers it with a 16×12 bitmap in the "data" extra, so two rounds should leave two items
        // in the list.
        repeat(2) {
            screen.findViewById<ImageButton>(R.id.cameraButton).performClick()
            val request = shadowOf(screen).nextStartedActivityForResult
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
            val photo = Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888)
            shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("data", photo))
        }
        assertEquals(2, screen.findViewById<RecyclerView>(R.id.photoRecyclerView).adapter!!.itemCount)

        screen.findViewById<Button>(R.id.saveButton).performClick()
        // The upload runs off the main thread, so waitUntil keeps idling the main looper until the
        // toast and finish posted back have run.
        waitUntil("the upload") { screen.isFinishing }
        assertEquals("ส่งรูปภาพเรียบร้อยแล้ว", ShadowToast.getTextOfLatestToast())
        assertEquals(Main::class.java.name, nextStarted(screen))
        // The reset data starts with an empty "photos" array, as the next test shows, so index 0
        // is this upload.
        val upload = Stub.data().getJSONArray("photos").getJSONObject(0)
        assertEquals(FIRST_TIME_USER, upload.getString("userId"))
        assertEquals(2, upload.getJSONArray("photos").length())
    }

    @Test
    fun saveWithoutPhotosSendsNothing() {
        val screen = Robolectric.buildActivity(HFSPhoto::class.java).setup().get()
        screen.findViewById<Button>(R.id.saveButton).performClick()
        assertEquals("กรุณาถ่ายรูปก่อนส่ง", ShadowToast.getTextOfLatestToast())
        // The sleep gives a wrongly sent request time to reach the server before the photos array
        // is checked.
        settle()
        assertFalse(screen.isFinishing)
        assertEquals(0, Stub.data().getJSONArray("photos").length())
    }

    @Test
    fun painLevelButtonOpensHFSLevel() {
        val screen = Robolectric.buildActivity(HFSPhoto::class.java).setup().get()
        screen.findViewById<Button>(R.id.painLVButton).performClick()
        assertEquals(HFSLevel::class.java.name, nextStarted(screen))
    }
}
