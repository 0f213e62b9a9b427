/*
 * Lets the user review a batch of picked images or videos before sending them. A gallery picker is
 * launched at start and again through addMore. The returned selection fills a swipeable pager,
 * with one detail page per item, and a horizontal thumbnail strip. The send button hands the list
 * to SendAttachmentUtil. mSelectedItem holds the selection, and mPagerFragments is rebuilt from it
 * in the same order whenever it changes. Captions typed in the pages are copied back into
 * mSelectedItem by updateBucketValues before any step that replaces, saves or sends the list.
 */
package com.belbelio.android.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.belbelio.android.R;
import com.belbelio.android.model.ImageBucket;
import com.belbelio.android.ui.adapter.ImageBucketThumbAdapter;
import com.belbelio.android.ui.fragments.ImageBucketDetailFragment;
import com.belbelio.android.ui.fragments.ZalteriaGalleryFragment;
import com.belbelio.android.util.ChatUtil;
import com.belbelio.android.util.ProgressBarUtil;
import com.belbelio.android.util.SendAttachmentUtil;
import com.belbelio.android.util.ThemeUtil;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZalteriaFont;
import com.belbelio.android.util.ZalteriaUIUtil;
import com.belbelio.android.util.cache.ImageCache;
import com.belbelio.android.util.cache.ImageFetcher;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaTextView;
import com.zalteria.sdk.android.ZKParticipant;

import java.util.ArrayList;
import java.util.List;

public class ImageBucketActivity extends BaseActivity
                                 implements ImageBucketThumbAdapter.OnBucketThumbClickListener,
                                            ImageBucketDetailFragment.OnChildActionListener,
                                            SendAttachmentUtil.OnAttachmentSendListener {

    /**
     * Bundle keys for the picker guard flag and the current selection, written in
     * onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_IS_FROM_GALLERY = "is_from_gallery";
    private static final String STATE_SELECTED_ITEMS = "selected_items";
    private RecyclerView mRecyclerView;
    private ImageFetcher mImageFetcher;
    private ImageBucketThumbAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private ViewPager mViewPager;
    private ZalteriaTextView mTitleTextView;
    private ImageButton mCloseButton;
    private ImageButton mDeleteButton;
    private ZalteriaButton mSendButton;
    /**
     * Extras keys shared by getBundle and onCreate, so the launch extras and the code that reads
     * them use the same names.
     */
    private static final String INTENT_CHAT_ID = "chat_id";
    public static final String INTENT_FOR_SEND_IMAGE = "intent_for_send_image";
    private static final String INTENT_IS_VIDEO = "intent_is_video";
    private static final String INTENT_EXPIRE_TIME = "intent_expire_time";
    private static final String INTENT_FOR_NEW_MSG = "intent_for_new_msg";
    private static final String INTENT_FOR_PARTICIPANTS = "intent_for_participants";
    private long mChatId;
    private boolean mIsVideo = false;
    private boolean mForNewMsg = false;
    /**
     * -1 is the default when the launch extras carry no expiry.
     */
    private int mExpireTime = -1;
    private ArrayList<ZKParticipant> participants;
    /**
     * Ordered selection shown by both the pager and the thumbnail strip; mPagerFragments holds one
     * page per entry at the same index, which updateBucketValues relies on.
     */
    private final List<ImageBucket> mSelectedItem = new ArrayList<>();
    private final ArrayList<Fragment> mPagerFragments = new ArrayList<>();
    /**
     * Index of the page on screen, used by the delete button; stays -1 until a page is selected or
     * updateView runs.
     */
    private int mCurrentPosition = -1;
    /**
     * Guard so getMoreImages starts the picker at most once until addMore clears it; it is saved
     * with the instance state so a recreated activity does not launch the picker again.
     */
    private boolean mIsFromGallaryPicker = false;

    /**
     * Removes the item at the given index and refreshes the views.
     */
    private void deleteSelectedItem(final int index) {
        mSelectedItem.remove(index);

        // updateView moves to the item before the removed one, or closes the screen when nothing
        // is left.
        this.updateView(index);
    }

    private void fillWithFragments() {
        Fragment fragment;
        for (int i = 0; i < mSelectedItem.size(); i++) {
            // Each page gets its item, its index and the video flag, so the page list must be
            // rebuilt whenever indices shift.
            fragment = ImageBucketDetailFragment.getFragment(mSelectedItem.get(i), i, mIsVideo);
            mPagerFragments.add(fragment);
        }
    }

    /**
     * Builds the launch extras this activity reads in onCreate; participants go in as a
     * Serializable list and may be null.
     */
    public static Bundle getBundle(long chatId, boolean isVideo, int expiry, boolean isForNewMsg, ArrayList<ZKParticipant> participants) {
        Bundle bundle = new Bundle();
        bundle.putLong(INTENT_CHAT_ID, chatId);
        bundle.putBoolean(INTENT_IS_VIDEO, isVideo);
        bundle.putInt(INTENT_EXPIRE_TIME, expiry);
        bundle.putBoolean(INTENT_FOR_NEW_MSG, isForNewMsg);
        bundle.putSerializable(INTENT_FOR_PARTICIPANTS, participants);
        return bundle;
    }

    private void getMoreImages() {
        // Returns early while a picker launch is pending, for example when onCreate runs again
        // after recreation with the restored flag set.
        if (mIsFromGallaryPicker) {
            return;
        }

        mIsFromGallaryPicker = true;
        Intent intent = new Intent(this, ZalteriaGalleryActivity.class);
        // The current selection is passed to the picker, and its reply arrives in onActivityResult
        // under request code 1000.
        intent.putExtras(ZalteriaGalleryFragment.getBundle((ArrayList<ImageBucket>) mSelectedItem, mChatId, mIsVideo, mExpireTime, mForNewMsg, participants));
        startActivityForResult(intent, 1000);
    }

    private void initRecycleView() {
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mRecyclerView.setHasFixedSize(true);

        // Horizontal strip of thumbnails; its adapter reports taps through onThumbSelected.
        mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new ImageBucketThumbAdapter(mImageFetcher, this, mIsVideo);
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Copies captions edited in each page back into mSelectedItem, pairing page i with item i.
     * Only the caption is taken, and only when the page returns a bucket with the same id, so a
     * null or mismatched result leaves the item as it was.
     */
    private void updateBucketValues() {
        final List<ImageBucket> values = new ArrayList<>();
        ImageBucketDetailFragment fragment;
        ImageBucket oldImageBucket;
        ImageBucket updatedImageBucket;
        for (int i = 0; i < mSelectedItem.size(); i++) {
            oldImageBucket = mSelectedItem.get(i);
            fragment = (ImageBucketDetailFragment) mPagerFragments.get(i);
            updatedImageBucket = fragment.getUpdatedImageBucket();
            if (updatedImageBucket != null && updatedImageBucket.id == oldImageBucket.id) {
                oldImageBucket.caption = updatedImageBucket.caption;
            }
            values.add(oldImageBucket);
        }

        mSelectedItem.clear();
        mSelectedItem.addAll(values);
    }

    /**
     * Rebuilds every page from mSelectedItem, refreshes the strip and pager, then shows the item
     * before index. Deleting index 2 of four items leaves three and shows position 1; index 0
     * gives -1, which is clamped to 0.
     */
    private void updateView(final int index) {
        mPagerFragments.clear();
        this.fillWithFragments();
        mAdapter.setImageBucket(mSelectedItem);
        (mViewPager.getAdapter()).notifyDataSetChanged();
        // Checked after the adapters are refreshed; an empty selection closes the screen instead
        // of indexing into an empty list.
        if (mSelectedItem.size() == 0) {
            forceFinish();
            return;
        }

        int position = index - 1;
        position = position==-1 ? 0 : position;
        mCurrentPosition = position;
        mViewPager.setCurrentItem(position);
        final ImageBucket item = mSelectedItem.get(position);
        mAdapter.setSelection(item.id);
        mLayoutManager.scrollToPosition(position);
        // The title is the caption heading, the 1-based position and the total: the third of five
        // items shows the heading followed by 3(5).
        mTitleTextView.setText(Utility.getStringResource(R.string.ADDCAPTION_title) + " " + (position + 1) + "(" + mSelectedItem.size() + ")");
    }

    /**
     * Takes the picker's new list as the selection in its order and drops null entries. Any item
     * whose id matches an earlier item takes that item's caption; items new to the list keep their
     * own caption.
     */
    private void updateWithOldValues(final ArrayList<ImageBucket> newValues) {
        final List<ImageBucket> values = new ArrayList<>();

        ImageBucket newImageBucket;
        ImageBucket oldImageBucket;
        for (int i = 0; i < newValues.size(); i++) {
            newImageBucket = newValues.get(i);
            if (newImageBucket == null) {
                continue;
            }

            for (int j = 0; j < mSelectedItem.size(); j++) {
                oldImageBucket = mSelectedItem.get(j);
                if (newImageBucket.id == oldImageBucket.id) {
                    newImageBucket.caption = oldImageBucket.caption;
                    break;
                }
            }
            values.add(newImageBucket);
        }

        mSelectedItem.clear();
        mSelectedItem.addAll(values);

        // Passing the size makes updateView show the last item: with three items it shows position
        // 2.
        this.updateView(mSelectedItem.size());
    }

    @Override
    public void addMore() {
        // Captions are saved into mSelectedItem first, so updateWithOldValues can carry them over
        // when the picker returns.
        updateBucketValues();
        // Clearing the guard lets getMoreImages launch the picker again.
        mIsFromGallaryPicker = false;
        getMoreImages();
    }

    public void forceFinish() {
        finish();
        // Every close path here goes through this custom exit animation, except the home menu
        // item.
        overridePendingTransition(R.anim.stay_in, R.anim.bottom_out);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode != 1000) {
            return;
        }

        // A cancelled picker closes the screen only when nothing is selected yet, as on first
        // launch; otherwise the current selection stays.
        if (resultCode != RESULT_OK) {
            if (mSelectedItem == null || mSelectedItem.size() == 0) {
                forceFinish();
            }
            return;
        }

        if (data == null) {
            return;
        }

        final ArrayList<ImageBucket> values = (ArrayList<ImageBucket>) data.getSerializableExtra("selected_image_bundle_id");
        // An OK reply with no items ends the flow as a success. For a new message, the reply's
        // current_chat_id opens that conversation first when it is non-negative.
        if (values == null || values.size() == 0) {
            final Intent intent = new Intent();
            intent.putExtra("SUCCESS", true);
            setResult(RESULT_OK, intent);
            if (mForNewMsg) {
                final long chatId = data.getLongExtra("current_chat_id", -1);
                if (chatId >= 0) {
                    ChatUtil.openConversationPage(this, chatId);
                }
            }
            forceFinish();
            return;
        }

        updateWithOldValues(values);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();

        final Bundle bundle = getIntent().getExtras();
        // Only the guard flag is restored here; the saved selection is restored at the end, once
        // the views exist.
        if (savedInstanceState != null) {
            mIsFromGallaryPicker = savedInstanceState.getBoolean(STATE_IS_FROM_GALLERY);
        }

        if (bundle == null) {
            finish();
            return;
        }
        mChatId = bundle.getLong(INTENT_CHAT_ID, -1);
        mIsVideo = bundle.getBoolean(INTENT_IS_VIDEO, false);
        mForNewMsg = bundle.getBoolean(INTENT_FOR_NEW_MSG, false);
        mExpireTime = bundle.getInt(INTENT_EXPIRE_TIME, -1);
        participants = (ArrayList<ZKParticipant>) bundle.getSerializable(INTENT_FOR_PARTICIPANTS);
        // A new message with no existing chat needs a participant list; without one the screen
        // closes.
        if (mChatId == -1 && mForNewMsg && participants == null) {
            finish();
            return;
        }
        // The fetcher must exist before initRecycleView, which hands it to the thumbnail adapter.
        mImageFetcher = new ImageFetcher(this, 100);
        ImageCache.ImageCacheParams cacheParams;
        cacheParams = new ImageCache.ImageCacheParams(this,
                "voca");
        cacheParams.setMemCacheSizePercent(0.6f);

        mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
        mImageFetcher.setLoadingImage(R.drawable.empty_photo);
        setContentView(R.layout.image_bucket_activity);
        // Phones are locked to portrait, while tablets may rotate.
        if (!ZalteriaUIUtil.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        initRecycleView();
        // Launches the picker before the pager is wired up; its result is delivered only after
        // onCreate returns, so the views are ready by then.
        getMoreImages();

        FragmentAdapter pagerAdapter;
        FragmentManager fragmentManager;

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mTitleTextView = (ZalteriaTextView) findViewById(R.id.title);
        mCloseButton = (ImageButton) findViewById(R.id.close_btn);
        mDeleteButton = (ImageButton) findViewById(R.id.delete_btn);
        mSendButton = (ZalteriaButton) findViewById(R.id.sendButton);

        final int color_res = Utility.getColorResource(R.color.menu_icon_color);

        mCloseButton.setImageDrawable(ThemeUtil.convertThemeDrawable(R.drawable.ic_close, color_res));
        mDeleteButton.setImageDrawable(ThemeUtil.convertThemeDrawable(R.drawable.trash, color_res));

        mCloseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                forceFinish();
            }
        });

        mSendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                sendImage();
            }
        });

        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes the page on screen, as tracked in mCurrentPosition.
                deleteSelectedItem(mCurrentPosition);
            }
        });
        mTitleTextView.setTypeface(ZalteriaFont.getZalteriaTitelFont());

        fragmentManager = getSupportFragmentManager();

        pagerAdapter = new FragmentAdapter(fragmentManager);

        mViewPager.setAdapter(pagerAdapter);
        // Keeps one page on each side of the current one alive.
        mViewPager.setOffscreenPageLimit(1);

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int position) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Keeps the thumbnail highlight, the strip scroll, the title and mCurrentPosition in
            // step whenever the page changes, whether by swipe or by setCurrentItem.
            @Override
            public void onPageSelected(final int position) {
                mCurrentPosition = position;
                final ImageBucket item = mSelectedItem.get(position);
                mAdapter.setSelection(item.id);
                mLayoutManager.scrollToPosition(position);

                mTitleTextView.setText(Utility.getStringResource(R.string.ADDCAPTION_title) + " " + (position + 1) + "(" + mSelectedItem.size() + ")");
            }

        });

        // A restored selection is shown from the first item; its captions were copied in by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            final ArrayList<ImageBucket> saved = (ArrayList<ImageBucket>) savedInstanceState.getSerializable(STATE_SELECTED_ITEMS);
            if (saved != null && !saved.isEmpty()) {
                mSelectedItem.addAll(saved);
                this.updateView(0);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The fetcher is not created when onCreate finishes early
        if (mImageFetcher != null) {
            mImageFetcher.closeCache();
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        final int KEYCODE_BACK = 4;
        // The back key closes with the same animation as the close button and returns false
        // instead of passing the event to super.
        if (keyCode == KEYCODE_BACK) {
            forceFinish();
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Home closes without the custom animation; every item is reported as handled.
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused, pending image loads are told to exit early and the cache is flushed;
        // onResume lets loads run to the end again.
        mImageFetcher.setPauseWork(false);
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
    }

    @Override
    public void onResume() {
        super.onResume();
        mImageFetcher.setExitTasksEarly(false);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        outState.putBoolean(STATE_IS_FROM_GALLERY, mIsFromGallaryPicker);
        // Captions are pulled from the pages before the selection is copied into the bundle, so
        // edits survive recreation.
        updateBucketValues();
        outState.putSerializable(STATE_SELECTED_ITEMS, new ArrayList<>(mSelectedItem));
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSendSuccess(long chatId) {
        // Waits 2000 ms before closing the progress dialog and finishing with a SUCCESS result.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                ProgressBarUtil.dismissProgressDialog();
                final Intent intent = new Intent();
                intent.putExtra("SUCCESS", true);
                setResult(RESULT_OK, intent);
                forceFinish();
            }
        }, 2000);
    }

    @Override
    public void onThumbSelected(final int position, final int smoothPosition) {
        // Jumps to smoothPosition without animation; the page-change listener then updates the
        // title and the strip.
        mViewPager.setCurrentItem(smoothPosition, false);
    }

    @Override
    public void sendImage() {
        InputMethodManager inputMethodManager;
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = this.getCurrentFocus();
        if (view != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }

        updateBucketValues();

        ProgressBarUtil.showProgressDialog(this);

        SendAttachmentUtil helper = new SendAttachmentUtil(this, mChatId, mIsVideo, mExpireTime, mForNewMsg, participants, this);
        helper.sendAttachments((ArrayList<ImageBucket>) mSelectedItem);
    }

    /**
     * Serves pages straight from mPagerFragments. Returning POSITION_NONE makes every
     * notifyDataSetChanged rebuild all pages, which updateView needs because it replaces the whole
     * page list.
     */
    public class FragmentAdapter extends FragmentStatePagerAdapter {

        public FragmentAdapter(final FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return mPagerFragments.size();
        }

        @Override
        public Fragment getItem(final int position) {

            return mPagerFragments.get(position);
        }

        @Override
        public int getItemPosition(final Object object) {
            return POSITION_NONE;
        }
    }
}
