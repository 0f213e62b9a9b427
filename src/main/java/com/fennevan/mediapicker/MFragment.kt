package com.fennevan.mediapicker

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.fennevan.imagepicker.R
import com.yalantis.ucrop.UCrop
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

class MFragment : Fragment() {
    /**
     * Set only through setListener; a result arriving before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var listener: MediaPickerListener

    var cameraFilePath: String? = null
    /**
     * Written by openCamera before the camera launches and read back by the takePicture and
     * takeVideo callbacks, the 4884 branch and getPickImageResultUri, because the camera contracts
     * report only success or a thumbnail, not where the file went.
     */
    var outputCameraUri: Uri? = null
    /**
     * -1 marks each of these as unset: a crop skips a setting unless it is above zero, and it
     * replaces an unset color with a resource color. Opaque white is also -1 as an Int, so a white
     * color argument is treated as unset too.
     */
    private var primaryColor: Int = -1
    private var primaryColorDark: Int = -1
    private var compressPercentage: Int = -1
    private var maxResultWidth: Int = -1
    private var maxResultHeight: Int = -1
    private var aspectRatioWidth: Float = -1f
    private var aspectRatioHeight: Float = -1f

    /**
     * true makes openCamera use the camera and false the gallery; read from the camera_video_image
     * argument.
     */
    private var isForCameraImageVideo: Boolean = false

    /**
     * A null Uri, meaning the picker closed without a choice, starts no crop, and neither the
     * listener nor fragment removal runs.
     */
    private val pickImages =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
            uri?.let {
                handleCropping(it)
            }
        }

    /**
     * TakePicture only reports whether the camera wrote to the Uri given at launch, so the crop
     * input is read back from outputCameraUri.
     */
    private val takePicture =
        registerForActivityResult(ActivityResultContracts.TakePicture()) { isSuccess ->
            if (isSuccess) {
                outputCameraUri?.let {
                    handleCropping(it)
                }
            }
        }
    /**
     * TakeVideo returns a thumbnail Bitmap, not the file. The file is reported only when a
     * thumbnail came back, otherwise failure is reported, and the video Uri is outputCameraUri.
     */
    private val takeVideo =
        registerForActivityResult(ActivityResultContracts.TakeVideo()) { thumbnail: Bitmap? ->
            outputCameraUri?.let {
                if (null != thumbnail) {
                    listener.onFileReceived(arrayListOf(it), thumbnail)
                } else {
                    listener.onFileReceivedFailed()
                }
            } ?: listener.onFileReceivedFailed()
            // Removal runs whatever the outcome; commitAllowingStateLoss lets it go through even
            // if the host has already saved its state.
            fragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
        }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_m, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The option picks the camera (a fresh .jpeg target) or the gallery.
        openCamera(isForCameraImageVideo)
    }

    /**
     * onAttach runs before onCreateView and onViewCreated, so these fields are filled before
     * openCamera and any crop read them; with no arguments Bundle they all keep their -1 or false
     * defaults.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        arguments?.let { args ->
            primaryColor = args.getInt("primary_color", -1)
            primaryColorDark = args.getInt("primary_dark_color", -1)
            compressPercentage = args.getInt("compress_percentage", -1)
            maxResultWidth = args.getInt("max_result_width", -1)
            maxResultHeight = args.getInt("max_result_height", -1)
            aspectRatioWidth = args.getFloat("aspect_ratio_width", -1f)
            aspectRatioHeight = args.getFloat("aspect_ratio_height", -1f)
            isForCameraImageVideo = args.getBoolean("camera_video_image", false)
        }
    }

    /**
     * Returns this so the call can be chained onto construction before the fragment is added.
     */
    fun setListener(listener: MediaPickerListener): MFragment {
        this.listener = listener
        return this
    }

    // Intentionally does nothing.
    private fun getContentFromCamera(isForCameraImageVideo: Boolean) {
    }

    /**
     * Builds a content Uri for a new <millis>.jpeg in the external cache through the FileProvider
     * whose authority is the package name plus .provider; getUriForFile throws
     * IllegalArgumentException if that provider has no path covering the external cache. Returns
     * null when the fragment is detached or there is no external cache directory.
     */
    private fun getCaptureUri(): Uri? {
        val context = activity ?: return null
        val externalCacheDir = context.externalCacheDir ?: return null
        return FileProvider.getUriForFile(
            context, "${context.packageName}.provider",
            File(externalCacheDir.path, System.currentTimeMillis().toString() + ".jpeg")
        )
    }

    /**
     * Same as getCaptureUri, but with an .mp4 name for a video target.
     */
    private fun getVideoCaptureUri(): Uri? {
        val context = activity ?: return null
        val externalCacheDir = context.externalCacheDir ?: return null
        return FileProvider.getUriForFile(
            context, "${context.packageName}.provider",
            File(externalCacheDir.path, System.currentTimeMillis().toString() + ".mp4")
        )
    }

    private fun getCropUri(): Uri? {
        val context = context
        val externalCacheDir: File? = if (context != null) context.externalCacheDir else null

        return if (externalCacheDir != null) {
            Uri.fromFile(File(externalCacheDir.path, System.currentTimeMillis().toString() + ".jpeg"))
        } else {
            null
        }
    }

    /**
     * A size setting applies only when it is positive, and a paired setting only when both halves
     * are: aspect 16 and 9 gives withAspectRatio(16f, 9f), while 16 with an unset height leaves
     * UCrop's default. Request code 69 ties the result to the delivery branch in onActivityResult,
     * and starting through this fragment returns the result here. getCropUri()!! throws
     * NullPointerException when there is no external cache directory.
     */
    private fun handleCropping(it: Uri) {
        val options = UCrop.Options()
        if (compressPercentage > 0) options.setCompressionQuality(compressPercentage)
        if (aspectRatioWidth > 0f && aspectRatioHeight > 0f) options.withAspectRatio(
            aspectRatioWidth,
            aspectRatioHeight
        )
        if (maxResultWidth > 0 && maxResultHeight > 0) options.withMaxResultSize(
            maxResultWidth,
            maxResultHeight
        )
        // The first crop stores the resolved resource color in the field, so later crops reuse it
        // without looking it up again.
        if (primaryColor == -1) primaryColor = ContextCompat.getColor(requireActivity(), R.color.colorPrimary)
        if (primaryColorDark == -1) primaryColorDark =
            ContextCompat.getColor(requireActivity(), R.color.colorPrimaryDark)
        options.setToolbarColor(primaryColor)
        options.setRootViewBackgroundColor(Color.WHITE)
        options.setToolbarWidgetColor(Color.WHITE)
        options.setActiveControlsWidgetColor(Color.WHITE)
        options.setStatusBarColor(primaryColorDark)
        UCrop.of(it, getCropUri()!!).withOptions(options).start(requireActivity(), this, 69)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Checked before any request code, so a cancel from UCrop or from any numbered request
        // reports failure. Results for the registered launchers go to their own callbacks and do
        // not reach this method.
        if (resultCode == Activity.RESULT_CANCELED) {
            fragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
            listener.onFileReceivedFailed()
        } else if (resultCode == Activity.RESULT_OK && requestCode == 4883) {
            // The try covers only this branch; exceptions in the 4884 and 4885 branches propagate
            // out of onActivityResult.
            try {
                // A missing Intent or data Uri starts no crop and leaves the fragment in place.
                data?.let {
                    it.data?.let {
                        val options = UCrop.Options()
                        if (compressPercentage > 0) options.setCompressionQuality(compressPercentage)
                        if (aspectRatioWidth > 0f && aspectRatioHeight > 0f) options.withAspectRatio(
                            aspectRatioWidth,
                            aspectRatioHeight
                        )
                        if (maxResultWidth > 0 && maxResultHeight > 0) options.withMaxResultSize(
                            maxResultWidth,
                            maxResultHeight
                        )
                        if (primaryColor == -1) primaryColor =
                            ContextCompat.getColor(requireActivity(), R.color.colorPrimary)
                        if (primaryColorDark == -1) primaryColorDark =
                            ContextCompat.getColor(requireActivity(), R.color.colorPrimaryDark)
                        options.setToolbarColor(primaryColor)
                        options.setRootViewBackgroundColor(Color.WHITE)
                        options.setToolbarWidgetColor(Color.WHITE)
                        options.setActiveControlsWidgetColor(Color.WHITE)
                        options.setStatusBarColor(primaryColorDark)
                        UCrop.of(it, getCropUri()!!).withOptions(options)
                            .start(requireActivity(), this, 69)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == 4884) {
            println("cameraFilePath $cameraFilePath")
            // Does nothing when no camera Uri was recorded.
            outputCameraUri?.let {
                println("cameraFilePath inside $cameraFilePath")
                // Copies the captured content into an app-private file named by the current time
                // in whole seconds, such as temp_image_profile<seconds>.jpg, and crops from that
                // file's Uri. If openInputStream returns null, the empty file is still cropped.
                val iStream: InputStream? =
                    requireActivity().contentResolver.openInputStream(it)
                val outputDir: File = requireActivity().filesDir
                val outputFile =
                    File(
                        outputDir,
                        "temp_image_profile" + System.currentTimeMillis() / 1000 + ".jpg"
                    )
                val outputStream = FileOutputStream(outputFile)
                iStream?.let {
                    copyStream(iStream, outputStream)
                }
                // copyStream does not close its streams, so they are closed here after the copy.
                outputStream.close()
                iStream?.close()

                val options = UCrop.Options()
                if (compressPercentage > 0) options.setCompressionQuality(compressPercentage)
                println("aspectRatioHeight $aspectRatioHeight, aspectRatioWidth $aspectRatioWidth")
                if (aspectRatioWidth > 0f && aspectRatioHeight > 0f) options.withAspectRatio(
                    aspectRatioWidth,
                    aspectRatioHeight
                )
                if (maxResultWidth > 0 && maxResultHeight > 0) options.withMaxResultSize(
                    maxResultWidth,
                    maxResultHeight
                )
                if (primaryColor == -1) primaryColor =
                    ContextCompat.getColor(requireActivity(), R.color.colorPrimary)
                if (primaryColorDark == -1) primaryColorDark =
                    ContextCompat.getColor(requireActivity(), R.color.colorPrimaryDark)
                options.setToolbarColor(primaryColor)
                options.setRootViewBackgroundColor(Color.WHITE)
                options.setToolbarWidgetColor(Color.WHITE)
                options.setActiveControlsWidgetColor(Color.WHITE)
                options.setStatusBarColor(primaryColorDark)
                UCrop.of(Uri.fromFile(outputFile), getCropUri()!!)
                    .withOptions(options).start(requireActivity(), this, 69)
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == 4885) {
            // getPickImageResultUri chooses the source Uri; a null result starts no crop.
            getPickImageResultUri(data)?.let {
                val options = UCrop.Options()
                if (compressPercentage > 0) options.setCompressionQuality(compressPercentage)
                println("aspectRatioHeight $aspectRatioHeight, aspectRatioWidth $aspectRatioWidth")
                if (aspectRatioWidth > 0f && aspectRatioHeight > 0f) options.withAspectRatio(
                    aspectRatioWidth,
                    aspectRatioHeight
                )
                if (maxResultWidth > 0 && maxResultHeight > 0) options.withMaxResultSize(
                    maxResultWidth,
                    maxResultHeight
                )
                if (primaryColor == -1) primaryColor =
                    ContextCompat.getColor(requireActivity(), R.color.colorPrimary)
                if (primaryColorDark == -1) primaryColorDark =
                    ContextCompat.getColor(requireActivity(), R.color.colorPrimaryDark)
                options.setToolbarColor(primaryColor)
                options.setRootViewBackgroundColor(Color.WHITE)
                options.setToolbarWidgetColor(Color.WHITE)
                options.setActiveControlsWidgetColor(Color.WHITE)
                options.setStatusBarColor(primaryColorDark)
                UCrop.of(it, getCropUri()!!).withOptions(options).start(requireActivity(), this, 69)
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == 69) {
            data?.let {
                // UCrop.getOutput reads the output Uri from the result Intent, and it reaches the
                // listener as a one-element list that may hold null.
                listener.onFileReceived(arrayListOf<Uri?>().also { al -> al.add(UCrop.getOutput(it)) })
            }
            // Also runs when data is null, so the fragment is removed without the listener being
            // called.
            fragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, writing only the bytes actually read: 2500
     * bytes go out as 1024, 1024 and 452. Both streams stay open for the caller.
     */
    private fun copyStream(input: InputStream, output: OutputStream) {
        val buffer = ByteArray(1024)// Adjust if you want
        var bytesRead: Int = 0

        while (input.read(buffer).also { bytesRead = it } != -1) {
            output.write(buffer, 0, bytesRead)
        }
    }

    /**
     * Appends one copy of intent for each activity that can handle it, each pinned to that
     * activity's package, and returns the same list it was given, so repeated calls add to one
     * list.
     */
    private fun addIntentsToList(
        context: Context,
        list: ArrayList<Intent>, intent: Intent
    ): ArrayList<Intent> {
        for (res in context.packageManager.queryIntentActivities(intent, 0)) {
            val pkg = res.activityInfo.packageName
            val newIntent = Intent(intent)
            newIntent.setPackage(pkg)
            list.add(newIntent)
        }
        return list
    }

    /**
     * For a non-camera result with a data Uri, the first ClipData item wins, then the data Uri. A
     * null Intent, a null data Uri or an ACTION_IMAGE_CAPTURE action falls back to
     * outputCameraUri. clipData is consulted only when data.data is non-null.
     */
    private fun getPickImageResultUri(data: Intent?): Uri? {
        if (data != null && data.data != null) {
            val action = data.action
            val isCamera = action != null && action == MediaStore.ACTION_IMAGE_CAPTURE
            if (!isCamera) {
                data.clipData?.let { return it.getItemAt(0).uri }
                return data.data ?: outputCameraUri
            }
        }
        return outputCameraUri
    }

    private fun openCamera(isForCamera: Boolean) {
        if (!isForCamera) {
            pickImages.launch("image/*")
            return
        }
        // Assigned before launch because the takePicture callback reads it back to find the photo.
        outputCameraUri = getCaptureUri()
        takePicture.launch(outputCameraUri)
    }
}
