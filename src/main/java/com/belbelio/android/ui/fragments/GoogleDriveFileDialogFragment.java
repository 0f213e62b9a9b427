/*
 * Lists backup files in a dialog and, when one is tapped, downloads it and passes the result to
 * the parent import screen. The file list arrives through arguments built by getBundle and is
 * copied into googleDriveFiles in onAttach, where the inner adapter reads it. A row tap shows a
 * progress dialog and starts a download with this fragment as the listener. Success or failure
 * then dismisses the progress dialog and this dialog on the UI thread, and success first calls
 * importFile on the parent fragment.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.belbelio.android.R;
import com.belbelio.android.util.DownloadFileListener;
import com.belbelio.android.util.GoogleDriverUtilHelper;
import com.belbelio.android.util.ProgressBarUtil;
import com.belbelio.android.util.ZVLog;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class GoogleDriveFileDialogFragment extends DialogFragment implements DownloadFileListener {

  private static final String INTENT_FILES = "files";

  /**
   * Backing list for the adapter; it stays empty when no arguments are set, which gives zero rows.
   */
  private ArrayList<ImportExportFragment.GoogleDriveFile> googleDriveFiles = new ArrayList<>();

  private Button btnCancel;

  private ListView mListView;
  private DialogListAdapter mDialogListAdapter;
  private Activity mActivity;

  private String mName;

  private String mCalledNumber;

  public static Bundle getBundle(ArrayList<ImportExportFragment.GoogleDriveFile> files) {

    Bundle bundle = new Bundle();

    // Stored under the same key that onAttach reads back.
    bundle.putSerializable(INTENT_FILES, files);

    return bundle;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    mActivity = activity;

    Bundle args = getArguments();

    if (args != null) {

      ArrayList<ImportExportFragment.GoogleDriveFile> files = (ArrayList) args.getSerializable(INTENT_FILES);
      // addAll appends to the list already held in the field rather than replacing it.
      googleDriveFiles.addAll(files);
    }
    // The fragment itself is the download listener, so success and failure below handle every
    // download the rows start.
    mDialogListAdapter = new DialogListAdapter(activity, this);
  }

  @Override
  public void onCreate(Bundle bundle) {

    super.onCreate(bundle);
    setShowsDialog(true);
    // A theme of 0 lets the dialog use the default theme for the no-title style.
    setStyle(DialogFragment.STYLE_NO_TITLE, 0);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.google_drive_file_list_dialog, null);

    mListView = view.findViewById(R.id.listView);
    mListView.setAdapter(mDialogListAdapter);

    btnCancel = view.findViewById(R.id.btnCancel);
    btnCancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        GoogleDriveFileDialogFragment.this.dismiss();
      }
    });
    return view;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onDetach() {
    super.onDetach();
  }

  @Override
  public void failure() {
    Activity activity = mActivity;
    if (activity != null) {
      // Posts to the UI thread so both dialogs are dismissed there, whatever thread reports the
      // failure; with no activity nothing is dismissed.
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          ProgressBarUtil.dismissProgressDialog();
          GoogleDriveFileDialogFragment.this.dismiss();
        }
      });
    }
  }

  @Override
  public void success(@NotNull File file) {

    Activity activity = mActivity;
    if (activity != null) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Dismisses the progress dialog, then hands the file to the parent, which must be an
          // ImportExportFragment for the cast to succeed, before closing this dialog.
          ProgressBarUtil.dismissProgressDialog();
          ((ImportExportFragment) getParentFragment()).importFile(file);
          GoogleDriveFileDialogFragment.this.dismiss();
        }
      });
    }
  }

  private class DialogListAdapter extends BaseAdapter {

    private DownloadFileListener listener;

    private LayoutInflater mInflater;

    public DialogListAdapter(Context context, DownloadFileListener listener) {

      this.listener = listener;
      mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
      return googleDriveFiles.size();
    }

    @Override
    public Object getItem(int position) {

      return googleDriveFiles.get(position);
    }

    @Override
    public long getItemId(int position) {
      // Row ids are positions in googleDriveFiles.
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view = convertView;
      ViewHolder holder = null;

      // A new row gets a holder stored as its tag, and a recycled row reuses that holder.
      if (convertView == null) {
        holder = new ViewHolder();
        view = mInflater.inflate(R.layout.dialog_import_list_item, null);

        holder.title = view.findViewById(R.id.title);

        view.setTag(holder);
      } else {
        holder = (ViewHolder) view.getTag();
      }

      String value = googleDriveFiles.get(position).fileName;

      // Example: a name of the form <prefix>yyyy-MM-dd_HH_mm_ss.zip loses the backup prefix and
      // every ".zip", leaving yyyy-MM-dd_HH_mm_ss, which splits on '-' into three parts.
      String fileName = value.replace("Vyke_chat_backup_", "");
      String finalFileName = fileName.replace(".zip", "");
      String[] splittedName = finalFileName.split("-");

      // Show the backup timestamp from the file name when it has the expected format
      if (splittedName.length == 3) {
        // The last part, dd_HH_mm_ss, splits on '_' into four; any other count falls back to
        // showing the raw file name.
        String[] timeArray = splittedName[2].split("_");
        ZVLog.d("MM", "timeArray size : " + timeArray.length);
        if (timeArray.length == 4) {
          SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss", Locale.getDefault());
          Date dateConvert;
          try {
            // The whole stripped name is parsed and then reformatted in US locale; a parse failure
            // also shows the raw name.
            dateConvert = sdf.parse(finalFileName);
            SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy hh:mm:ss a", Locale.US);
            String d = df.format(dateConvert);
            holder.title.setText(d);
          } catch (ParseException e) {
            e.printStackTrace();
            holder.title.setText(value);
          }
        } else {
          holder.title.setText(value);
        }
      } else {
        holder.title.setText(value);
      }


      // The listener is set on every bind, so a recycled row opens the file now at its position
      // rather than the one it showed before.
      view.setOnClickListener(new ViewClickListener(googleDriveFiles.get(position)));

      return view;
    }

    private class ViewClickListener implements View.OnClickListener {
      private ImportExportFragment.GoogleDriveFile mFile;

      public ViewClickListener(ImportExportFragment.GoogleDriveFile file) {

        mFile = file;
      }

      @Override
      public void onClick(View v) {

        // The progress dialog shown here is dismissed by success or failure once the download
        // finishes.
        ProgressBarUtil.showProgressDialog(mActivity);
        GoogleDriverUtilHelper.INSTANCE.downloadFile(mActivity, mFile.id, listener);
      }
    }

    class ViewHolder {
      TextView title;
    }
  }

  public interface ZalteriaBusyDialogCancelListener {

    void onFinishDialog();
  }
}
