/*
 * Shows the log files from a log folder, newest first, and lets the user select them to delete or
 * share. updateLogList lists and sorts the folder and feeds the files to LogAdapter. Each
 * selection change in the adapter calls invalidateOptionsMenu, which rebuilds the menu and so
 * refreshes the delete item's visibility and the select-all button text. The select-all button
 * toggles selectedAll and calls selectAll or unSelectAll on the adapter. Delete removes the chosen
 * files from disk and reloads the list, while send shares them as content URIs through a chooser.
 */
package com.belbelio.android.ui.logs

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ShareCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melbezo.logger.appName
import com.belbelio.android.R
import com.belbelio.android.ui.activity.BaseActivity
import com.belbelio.android.util.ConfigurationUtils
import com.belbelio.android.util.Utility
import com.belbelio.android.widget.ZalteriaButton
import com.belbelio.android.widget.drawable.ZalteriaColorButton
import java.io.File
import java.util.Arrays

class LogListActivity : BaseActivity() {


    /**
     * The delete and send actions act on this adapter's selectedItems.
     */
    val adapter = LogAdapter();
    /**
     * Mirrors the select-all button state; the button flips it and updateSelectAllButton re-syncs
     * it.
     */
    private var selectedAll = false;
    private var recycle_view: RecyclerView? = null
    private var select_all: ZalteriaButton? = null
    private fun updateLogList() {
        val constructFolderString = ConfigurationUtils.constructFolderString("VykeLog", null)
        val file = File(constructFolderString);
        // Runs before the folder is checked and listed, so the listing sees its result.
        Utility.moveAllLogFileToExternalStorage(this,constructFolderString)
        if (file.exists()) {
            val arr = file.listFiles()
            // newest files first
            Arrays.sort(arr) { obj, other ->

                when {
                    // Descending by lastModified, e.g. times 200 and 100 compare to -1, putting
                    // the file with 200 first.
                    obj.lastModified() > other.lastModified() -> -1
                    obj.lastModified() < other.lastModified() -> 1
                    else -> 0
                }

            }

            adapter.setData(arr.asIterable().toList())
        } else {
            // A missing folder leaves the adapter's previous data in place.
            Toast.makeText(this, "Logs file is empty!", Toast.LENGTH_SHORT).show();
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.style.AppBaseThemeOverlay, true)
        setContentView(R.layout.activity_log_list)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Logs";

        recycle_view = findViewById(R.id.recycle_view);
        select_all = findViewById(R.id.select_all);
        recycle_view?.layoutManager = LinearLayoutManager(this)
        recycle_view?.adapter = adapter
        val itemDecoration = DividerItemDecoration(this,
                DividerItemDecoration.VERTICAL)
        recycle_view?.addItemDecoration(itemDecoration)
        val zalteriaColorButton = ZalteriaColorButton(this);

        zalteriaColorButton.setBottomLeft();
        Utility.setBackground(select_all, zalteriaColorButton.drawable);

        select_all?.setOnClickListener {
            // Toggles first, so the new value decides the label: true shows "Unselect all" and
            // selects every file.
            selectedAll = !(selectedAll)
            if (selectedAll) {
                select_all?.text = "Unselect all";
                adapter.selectAll()
            } else {
                select_all?.text = "Select all";
                adapter.unSelectAll()
            }
        }
        // Every selection change rebuilds the options menu, which runs onCreateOptionsMenu again.
        adapter.listener = object : LogItemClickListener {
            override fun onItemClicked() {
                invalidateOptionsMenu()
            }
        }
        // Loads the list only after the adapter and listener are attached.
        updateLogList()
    }

    /**
     * Delete is shown only while something is selected; the select-all label is synced here
     * because this runs after each selection change.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.sent_error_menu, menu)
        if (menu != null) {
            val findItem = menu.findItem(R.id.delete);
            if (findItem != null)
                findItem.isVisible = adapter.selectedItems.isNotEmpty();
        }
        updateSelectAllButton()
        return true;
    }

    /**
     * A partial selection leaves both the text and selectedAll as they are.
     */
    private fun updateSelectAllButton() {
        if (adapter.selectedItems.isEmpty()) {
            selectedAll = false
            select_all?.text = "Select all";
        } else if (adapter.isFull()) {
            select_all?.text = "Unselect all";
            selectedAll = true;

        }
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish();
                return true;
            }
            R.id.delete -> {
                val selectedItems = adapter.selectedItems;
                if (selectedItems.isNotEmpty()) {
                    for (selectedItem in selectedItems) {
                        // Deletes each selected file, then clears the selection before reloading
                        // so no removed File stays selected.
                        selectedItem.delete();
                    }
                    adapter.unSelectAll()
                    updateLogList();
                    invalidateOptionsMenu()
                } else {
                    Toast.makeText(this, "Please select min one log file to delete", Toast.LENGTH_SHORT).show();
                }
            }
            R.id.send -> {

                val selectedItems = adapter.selectedItems;
                if (selectedItems.isNotEmpty()) {
                    // FileProvider.getUriForFile needs this authority to match a provider that the
                    // app declares.
                    val authority = "$packageName.provider"

                    val builder = ShareCompat.IntentBuilder.from(this)
                            .setType("text/html")
                            .setSubject("Share logs file")
                            .setChooserTitle("${appName()} logs")
                            .setEmailTo(arrayOf(""))
                            .setSubject("[LOGS] ${appName()}")
                    // Each file becomes its own content URI stream, so several files can be
                    // attached to one share.
                    for (selectedItem in selectedItems) {
                        Log.d("<MM>", "shareLogsFile: " + selectedItem.absolutePath)
                        val contentUri = FileProvider.getUriForFile(this, authority, selectedItem)
                        builder.addStream(contentUri);
                    }
                    val createChooserIntent = builder.intent
                    // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app open the attached
                    // content URIs.
                    val shareIntent = createChooserIntent
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(Intent.createChooser(shareIntent, "Share logs file"))

                } else {
                    Toast.makeText(this, "Please select min one log file", Toast.LENGTH_SHORT).show();
                }
            }
        }

        // Falls through to the superclass for every item, including delete and send.
        return super.onOptionsItemSelected(item)
    }
}
