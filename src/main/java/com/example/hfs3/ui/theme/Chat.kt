/*
 * Runs a chat screen that polls the server every three seconds while visible. It redraws the whole
 * list only when the returned text differs from the last one applied. Text and picked pictures are
 * sent as JSON with the user id. A successful send triggers an extra fetch rather than adding the
 * message locally, so the list shows what the server returned. The messages list is shared by
 * reference with ChatAdapter, which picks one of four row layouts from the sender and whether the
 * message holds an image. Polling starts in onResume and stops in onPause.
 */
package com.example.hfs3.ui.theme

import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.hfs3.AppGlobals
import com.example.hfs3.NetworkClient
import com.example.hfs3.R
import com.example.hfs3.databinding.ActivityChatBinding
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

class Chat : AppCompatActivity() {

    private lateinit var binding: ActivityChatBinding
    private val handler = Handler(Looper.getMainLooper())
    /**
     * In milliseconds: the next run is posted 3 seconds after the previous one starts its request.
     */
    private val pollingInterval: Long = 3000
    private val messages = mutableListOf<JSONObject>()
    private val chatAdapter = ChatAdapter(messages)
    /**
     * The raw body last applied to the list. An identical body skips the redraw.
     */
    private var lastFetchedData: String? = null
    /**
     * Bytes of the picture waiting for confirmation, or null when none is pending.
     */
    private var selectedImage: ByteArray? = null

    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val bytes = uri?.let { contentResolver.openInputStream(it)?.use { stream -> stream.readBytes() } }
        bytes?.let {
            selectedImage = it
            // The preview decodes the same bytes that will be sent.
            binding.photoPreview.setImageBitmap(BitmapFactory.decodeByteArray(it, 0, it.size))
            binding.photoPreview.visibility = View.VISIBLE
            binding.confirmSendButton.visibility = View.VISIBLE
        }
    }

    private val pollingRunnable = object : Runnable {
        override fun run() {
            fetchMessages()
            // Re-posting from inside run keeps the loop going until onPause removes it. Each fetch
            // is asynchronous, so a slow reply can arrive after the next request has started.
            handler.postDelayed(this, pollingInterval)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityChatBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Fetch and send use this id, and the adapter compares each message's from field with it.
        AppGlobals.loadUserId(this)

        // stackFromEnd fills the list from the bottom, where the newest message sits.
        binding.recyclerView.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        binding.recyclerView.adapter = chatAdapter

        binding.backButton.setOnClickListener {
            finish()
        }

        binding.sendButton.setOnClickListener {
            val text = binding.chatEditText.text.toString().trim()
            // Text that is empty after trimming sends nothing and leaves the field as typed.
            if (text.isNotEmpty()) {
                sendMessage(JSONObject().put("text", text))
                binding.chatEditText.text.clear()
            }
        }

        binding.sendImageButton.setOnClickListener {
            // Accepts any image MIME type from the system picker.
            pickImage.launch("image/*")
        }

        binding.confirmSendButton.setOnClickListener {
            selectedImage?.let {
                sendMessage(JSONObject().put("image", Base64.encodeToString(it, Base64.NO_WRAP)))
            }
            // The pending picture and its preview are cleared at once, before the send finishes,
            // so after a failed send the picture must be picked again.
            selectedImage = null
            binding.photoPreview.visibility = View.GONE
            binding.confirmSendButton.visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        // post runs the first fetch immediately rather than after a full interval.
        handler.post(pollingRunnable)
    }

    override fun onPause() {
        super.onPause()
        // Only pending runs are removed; a request already sent still calls back.
        handler.removeCallbacks(pollingRunnable)
    }

    private fun fetchMessages() {
        val json = JSONObject().put("userId", AppGlobals.currentUserId).toString()

        NetworkClient.post("https://hfs-server.example:4452/getMessages", json, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("ChatActivity", "Failed to fetch messages", e)
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val responseBody = it.body?.string() ?: return
                    // Failed or unchanged responses leave the list alone, which keeps the scroll
                    // position from resetting every three seconds.
                    if (!it.isSuccessful || responseBody == lastFetchedData) return
                    try {
                        val jsonArray = JSONArray(responseBody)
                        // Parsing happens on the network thread; only the list changes run on the
                        // main thread, where the adapter reads the list.
                        runOnUiThread {
                            // Recorded only after a successful parse, so a malformed body is
                            // parsed again on the next poll.
                            lastFetchedData = responseBody
                            messages.clear()
                            for (i in 0 until jsonArray.length()) {
                                messages.add(jsonArray.getJSONObject(i))
                            }
                            // The whole list is replaced, so a single full refresh is used instead
                            // of per-item notifications.
                            chatAdapter.notifyDataSetChanged()
                            // The guard avoids asking for position -1 when the list is empty.
                            if (messages.isNotEmpty()) {
                                binding.recyclerView.scrollToPosition(messages.size - 1)
                            }
                        }
                    } catch (e: JSONException) {
                        Log.e("ChatActivity", "Failed to parse messages", e)
                    }
                }
            }
        })
    }

    private fun sendMessage(message: JSONObject) {
        // Adds the id to the caller's own object, so text and image messages both carry it.
        message.put("userId", AppGlobals.currentUserId)

        NetworkClient.post("https://hfs-server.example:4452/sendMessage", message.toString(), object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Toast.makeText(this@Chat, "การเชื่อมต่อกับเซิร์ฟเวอร์ล้มเหลว", Toast.LENGTH_SHORT).show()
                    Log.e("ChatActivity", "Network Error: ${e.localizedMessage}")
                }
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (it.isSuccessful) {
                        // Fetching right after a send shows the new message without waiting up to
                        // three seconds for the next poll.
                        fetchMessages()
                    } else {
                        runOnUiThread {
                            Toast.makeText(this@Chat, "ส่งข้อความไม่สำเร็จ", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        })
    }

    // The user's own messages show on one side, the staff's on the other; each as text or picture
    class ChatAdapter(private val messages: List<JSONObject>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Returning layout ids as view types lets onCreateViewHolder inflate the type directly.
         */
        override fun getItemViewType(position: Int): Int {
            val message = messages[position]
            // A message with no from field yields an empty string. That does not match a non-empty
            // id, so the message shows on the staff side.
            val fromMe = message.optString("from") == AppGlobals.currentUserId
            val isImage = message.has("image")
            return when {
                fromMe && isImage -> R.layout.item_image_me
                fromMe -> R.layout.item_text_me
                isImage -> R.layout.item_image_other
                else -> R.layout.item_text_other
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
            // Views are looked up at bind time, so the holder needs no fields of its own.
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val message = messages[position]
            if (message.has("image")) {
                // DEFAULT decoding also accepts the unwrapped Base64 this screen sends.
                val bytes = Base64.decode(message.getString("image"), Base64.DEFAULT)
                holder.itemView.findViewById<ImageView>(R.id.messageImageView)
                    .setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
            } else {
                // A message with no text field shows an empty string.
                holder.itemView.findViewById<TextView>(R.id.messageTextView).text = message.optString("text")
            }
        }

        override fun getItemCount(): Int {
            return messages.size
        }
    }
}
