/*
 * Presents a list of image sources read from a string-array resource and reports the user's pick
 * to an ImageGetterOptionListener given through setListener. onAttach chooses where the temporary
 * photo file lives and builds the adapter, which onCreateView binds to the list. Tapping a row
 * calls getFromGallery for position 0 and getFromCamera for any other, then clears
 * mIsCompleteDismiss before dismissing. onDismiss therefore finishes the host activity only when
 * the dialog closes some other way. openGallery and takePicture start their intents on the host
 * activity with the request codes declared here.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.belbelio.android.R;
import com.belbelio.android.util.ThemeUtil;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZalteriaPreferenceUtil;

import java.io.File;

/**
 * The type Get image dialog fragment.
 */
public class GetImageDialogFragment extends DialogFragment {
    /**
     * The constant REQUEST_CODE_GALLERY.
     */
    public static final int REQUEST_CODE_GALLERY = 0x1;
    /**
     * The constant REQUEST_CODE_TAKE_PICTURE.
     */
    public static final int REQUEST_CODE_TAKE_PICTURE = 0x2;
    /**
     * The constant REQUEST_CODE_CROP_IMAGE.
     */
    public static final int REQUEST_CODE_CROP_IMAGE = 0x3;
    /**
     * The constant TEMP_PHOTO_FILE_NAME.
     */
    public static final String TEMP_PHOTO_FILE_NAME = "temp_photo.jpg";
    /**
     * The M file temp.
     */
    private File mFileTemp;
    /**
     * The M list view.
     */
    private ListView mListView;

    /**
     * The interface Image getter option listener.
     */
    public interface ImageGetterOptionListener {
        /**
         * Gets from gallery.
         */
        void getFromGallery();

        /**
         * Gets from camera.
         */
        void getFromCamera();
    }

    /**
     * The Host activity.
     */
    private Activity mActivity;

    /**
     * The M dialog list adapter.
     */
    private DialogListAdapter mDialogListAdapter;
    /**
     * Stays null unless setListener is called; a row tap with no listener still dismisses the
     * dialog without finishing the activity.
     */
    private ImageGetterOptionListener listener = null;
    /**
     * True until a row is tapped; onDismiss reads it to decide whether to finish the host
     * activity.
     */
    private boolean mIsCompleteDismiss = true;

    private void openGallery() {
        final Intent gallIntent = new Intent(Intent.ACTION_PICK);
        gallIntent.setType("image/*");
        gallIntent.setAction(Intent.ACTION_GET_CONTENT);
        gallIntent.putExtra("return-data", true);
        // Started on the activity rather than the fragment, so the REQUEST_CODE_GALLERY result
        // goes to the activity's onActivityResult.
        mActivity.startActivityForResult(gallIntent, REQUEST_CODE_GALLERY);
    }

    private void takePicture() {

        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            final Uri mImageCaptureUri = FileProvider.getUriForFile(getActivity(),
                            "com.jaltebex.vtl.provider", mFileTemp);
            // The content URI of mFileTemp is stored under "photo_uri" before launch, so whoever
            // handles REQUEST_CODE_TAKE_PICTURE can find where the camera wrote the image.
            ZalteriaPreferenceUtil.getInstance().setStringValue("photo_uri", mImageCaptureUri.toString());
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
            intent.putExtra("return-data", true);
            // Only ActivityNotFoundException is caught; with no app able to take the picture
            // nothing starts and the user sees no message.
            mActivity.startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);
        } catch (final ActivityNotFoundException ignored) {
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = getActivity();
        // "mounted" is the value of Environment.MEDIA_MOUNTED. With external storage mounted the
        // file goes at its root, otherwise in the app's files directory. Both use the same name,
        // so each capture overwrites the previous one.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            mFileTemp = new File(Environment.getExternalStorageDirectory(),
                    TEMP_PHOTO_FILE_NAME);
        } else {
            mFileTemp = new File(context.getFilesDir(),
                    TEMP_PHOTO_FILE_NAME);
        }

        // One row per array item, in array order; the click listener treats row 0 as the gallery.
        final String[] strList = Utility.getResource().getStringArray(
                R.array.get_image_type);
        mDialogListAdapter = new DialogListAdapter(context, strList);
    }


    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setShowsDialog(true);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }


    @Override
    public View onCreateView(final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        // Inflated with a null parent because the dialog window hosts the view.
        final View view = inflater.inflate(
                R.layout.voca_simple_dialog_listview, null);
        mListView = view.findViewById(R.id.listView);
        mListView.setAdapter(mDialogListAdapter);
        return view;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        // A back press or outside touch leaves the flag true, so the host activity closes along
        // with the dialog.
        if (mIsCompleteDismiss) {
            mActivity.finish();
        }
    }

    /**
     * Sets listener.
     *
     * @param listener the listener
     */
    public void setListener(final ImageGetterOptionListener listener) {
        this.listener = listener;
    }

    /**
     * The type Dialog list adapter.
     */
    private class DialogListAdapter extends BaseAdapter {
        private String[] mList;
        private LayoutInflater mInflater;

        /**
         * Instantiates a new Dialog list adapter.
         *
         * @param context the context
         * @param strList the str list
         */
        public DialogListAdapter(final Context context,
                                 final String[] strList) {
            mList = strList;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mList.length;
        }

        @Override
        public Object getItem(final int pos) {
            return mList[pos];
        }

        @Override
        public long getItemId(final int pos) {
            return pos;
        }

        @Override
        public View getView(final int pos, View convertView, final ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(
                        R.layout.dialog_invite_more_list_item, null);
                holder.title = convertView.findViewById(R.id.title);
                holder.imageView = convertView.findViewById(R.id.imgIcon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.title.setText(mList[pos]);
            // The icon is chosen by text: a title containing the gallery string gets the gallery
            // icon and any other gets the camera icon. This is separate from the click mapping,
            // which goes by position.
            if (mList[pos].contains(Utility
                    .getStringResource(R.string.IMAGEEDIT_gallery))) {
                holder.imageView
                        .setImageDrawable(ThemeUtil
                                .convertThemeDrawable(
                                        R.drawable.popup_gallery,
                                        Utility.getColorResource(R.color.profile_image_selector_icon_color)));
            } else {
                holder.imageView
                        .setImageDrawable(ThemeUtil
                                .convertThemeDrawable(
                                        R.drawable.popup_camera,
                                        Utility.getColorResource(R.color.profile_image_selector_icon_color)));
            }

            // Each bind attaches a listener holding the current position, so a recycled view
            // reports the row it now shows.
            convertView.setOnClickListener(new OnListItemclickListener(pos));
            return convertView;
        }

        /**
         * The type View holder.
         */
        class ViewHolder {
            /**
             * The Title.
             */
            TextView title;
            /**
             * The Image view.
             */
            ImageView imageView;
        }

        /**
         * The type On listitemclick listener.
         */
        private class OnListItemclickListener implements OnClickListener {
            private int mPosition;

            /**
             * Instantiates a new On listitemclick listener.
             *
             * @param pos the pos
             */
            public OnListItemclickListener(final int pos) {
                this.mPosition = pos;
            }

            @Override
            public void onClick(final View v) {
                if (listener != null) {
                    // Position 0 means gallery and every other position means camera, whatever
                    // text that row shows.
                    if (mPosition == 0) {
                        listener.getFromGallery();
                    } else {
                        listener.getFromCamera();
                    }
                }

                // Cleared before dismiss because onDismiss runs as part of the dismissal and must
                // skip finishing the host, leaving it free to act on the chosen source.
                mIsCompleteDismiss = false;
                GetImageDialogFragment.this.dismiss();
            }
        }
    }

}
