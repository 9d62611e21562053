/*
 * Lets the patient take several camera pictures, shows them in a list and uploads them together
 * with the user id and the current date and time. Each shot is appended to the photos list that
 * the adapter reads directly, so every change must be followed by an adapter notification. Saving
 * encodes every bitmap as JPEG in Base64 inside one JSON body. On success the screen opens Main
 * and finishes; on failure the photos stay for another try. The pain-level button opens HFSLevel
 * without uploading.
 */
package com.example.hfs3

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.hfs3.databinding.ActivityHfsBinding
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class HFSPhoto : AppCompatActivity() {

    private lateinit var binding: ActivityHfsBinding
    /**
     * The same list instance is handed to photoAdapter, so adding here and notifying the adapter
     * is all it needs.
     */
    private val photos = mutableListOf<Bitmap>()
    private val photoAdapter = PhotoAdapter(photos)

    // The camera app hands back the picture it took as a bitmap
    private val takePicture = registerForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        bitmap?.let {
            photos.add(it)
            // The new item's index is size - 1; for example, the third photo sits at index 2.
            photoAdapter.notifyItemInserted(photos.size - 1)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityHfsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The id sent with the upload comes from this load.
        AppGlobals.loadUserId(this)

        // Month names follow the Thai locale for display only; the upload uses fixed US-locale
        // patterns.
        val currentDate = SimpleDateFormat("dd MMMM yyyy", Locale("th", "TH")).format(Date())
        binding.dateTextView.text = "วันที่ $currentDate"

        binding.photoRecyclerView.layoutManager = LinearLayoutManager(this)
        binding.photoRecyclerView.adapter = photoAdapter

        binding.cameraButton.setOnClickListener {
            // TakePicturePreview takes no input, hence null.
            takePicture.launch(null)
        }

        binding.saveButton.setOnClickListener {
            savePhotos()
        }

        binding.painLVButton.setOnClickListener {
            startActivity(Intent(this, HFSLevel::class.java))
        }
    }

    private fun savePhotos() {
        // An empty list stops at a toast with no request sent.
        if (photos.isEmpty()) {
            Toast.makeText(this, "กรุณาถ่ายรูปก่อนส่ง", Toast.LENGTH_SHORT).show()
            return
        }

        // One Date feeds both fields, so date and time cannot straddle midnight. Two separate
        // reads at 23:59:59.9 could give the new day paired with the old time.
        val now = Date()
        val photoArray = JSONArray()
        // Array order matches the order the photos were taken.
        photos.forEach { photoArray.put(encodePhoto(it)) }
        val json = JSONObject()
            .put("userId", AppGlobals.currentUserId)
            .put("date", SimpleDateFormat("dd/MM/yyyy", Locale.US).format(now))
            .put("time", SimpleDateFormat("HH:mm", Locale.US).format(now))
            .put("photos", photoArray)
            .toString()

        // Callbacks arrive off the main thread, so every toast and navigation goes through
        // runOnUiThread.
        NetworkClient.post("https://hfs-server.example:4452/uploadPhotos", json, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Toast.makeText(this@HFSPhoto, "การเชื่อมต่อกับเซิร์ฟเวอร์ล้มเหลว", Toast.LENGTH_SHORT).show()
                    Log.e("HFSPhotoActivity", "Network Error: ${e.localizedMessage}")
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response once the UI block is queued. The block later reads only
                // isSuccessful, which needs no body.
                response.use {
                    runOnUiThread {
                        if (response.isSuccessful) {
                            Toast.makeText(this@HFSPhoto, "ส่งรูปภาพเรียบร้อยแล้ว", Toast.LENGTH_SHORT).show()
                            startActivity(Intent(this@HFSPhoto, Main::class.java))
                            finish()
                        } else {
                            Toast.makeText(this@HFSPhoto, "ส่งรูปภาพไม่สำเร็จ", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        })
    }

    private fun encodePhoto(bitmap: Bitmap): String {
        val stream = ByteArrayOutputStream()
        // Quality 90 on a 0 to 100 scale. NO_WRAP keeps the Base64 free of line breaks inside the
        // JSON string.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)
        return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP)
    }

    /**
     * Keeps the activity's list by reference, so it sees additions without a copy.
     */
    class PhotoAdapter(private val photos: List<Bitmap>) : RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_photo, parent, false)
            return PhotoViewHolder(view)
        }

        override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) {
            holder.imageView.setImageBitmap(photos[position])
        }

        override fun getItemCount(): Int {
            return photos.size
        }

        class PhotoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val imageView: ImageView = itemView.findViewById(R.id.imageView)
        }
    }
}
