/*
 * Shows the selected channel's visible streams as a row of selectable text buttons and reports
 * selection changes to the hosting activity. onAttach must run first: it takes the activity as the
 * StreamListener and gets the ChanelManager that onCreateView and loadStreams read from.
 * loadStreams builds one button per visible stream, either in the two-item container or in the
 * horizontal scroll view. A click updates the button selection and the channel, then calls the
 * listener. reload rebuilds the buttons at once when the fragment is resumed; otherwise it sets
 * mIsDirty so that onResume rebuilds them.
 */
package com.bratero.crunch.crunch.categorypanel;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratero.crunch.R;

import java.util.List;

public class StreamPannelShortFragment extends Fragment implements StreamPanel {
    public static final String TAG_PREFIX = "CategoryPannelFragment/";
    private LinearLayout mCategoriesContainer;
    private LinearLayout mTwoCategoriesContainer;
    private HorizontalScrollView mScrollView;
    private StreamListener mListener;
    private ChanelManager mChanelManager;
    private LayoutInflater mInflater;
    private LinearLayout mContainer;
    private boolean mIsDirty = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the hosting activity does not implement
        // StreamListener.
        mListener = (StreamListener) activity;
        mChanelManager = ChanelManager.from(activity);
    }

    @Override
    public synchronized View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        // The layout is inflated without a parent, so the three containers start empty.
        // loadStreams relies on this because it finds each new button by child index.
        View root = mInflater.inflate(R.layout.crunch_category_pannel, null, false);
        mScrollView = (HorizontalScrollView) root.findViewById(R.id.crunch_category_normal);
        mCategoriesContainer = (LinearLayout) root.findViewById(
                R.id.crunch_category_container);
        mTwoCategoriesContainer = (LinearLayout) root.findViewById(
                R.id.crunch_category_two_items);

        mChanelManager.initLoader(
                getLoaderManager(), mChanelManager.getSelectedChanel().getId());
        loadStreams();

        return root;
    }

    /**
     * Fills mContainer with one button per visible stream, in the channel's ordered sequence.
     * Callers other than onCreateView must clear both containers first, or the child indexes would
     * point at old buttons.
     */
    private void loadStreams() {
        mIsDirty = false;

        final CrunchChanel chanel = mChanelManager.getSelectedChanel();
        List<CrunchStream> streams = chanel.getOrderedStreams();
        int buttonNumber = 0, visibleStreamNumber = 0;
        boolean twoItems = false;
        visibleStreamNumber = chanel.getVisibleStreams().size();
        // One or two visible streams go in the fixed container with equal-width buttons; zero or
        // three or more use the horizontal scroll view.
        if (visibleStreamNumber == 1 || visibleStreamNumber == 2) {
            twoItems = true;
            mContainer = mTwoCategoriesContainer;
            mTwoCategoriesContainer.setVisibility(View.VISIBLE);
            mScrollView.setVisibility(View.GONE);
        } else {
            mContainer = mCategoriesContainer;
            mTwoCategoriesContainer.setVisibility(View.GONE);
            mScrollView.setVisibility(View.VISIBLE);
        }
        for (CrunchStream stream : streams) {
            if (chanel.isStreamVisible(stream.getTag())) {
                // With attachToRoot true, inflate returns the container rather than the new view,
                // so the button is fetched by its index, which buttonNumber counts.
                mInflater.inflate(R.layout.crunch_category_item, mContainer, true);
                TextView streamButton = (TextView) mContainer.getChildAt(buttonNumber++);
                streamButton.setSelected(chanel.isStreamSelected(stream.getTag()));
                streamButton.setText(stream.getName().toUpperCase());
                streamButton.setTag(stream.getTag());
                LinearLayout.LayoutParams lp =
                        (LinearLayout.LayoutParams) streamButton.getLayoutParams();
                // The anonymous listener can only capture a final local, so twoItems is copied
                // here.
                final boolean finalTwoItems = twoItems;
                streamButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // This centres the clicked button in the scroll view. For example, left
                        // 300 and right 500 give a centre of 400, and a 600-pixel-wide scroll view
                        // then scrolls to 400 - 300 = 100.
                        int buttonCenterX = (v.getLeft() + v.getRight()) / 2;

                        if (!finalTwoItems) {
                            mScrollView.smoothScrollTo(
                                    buttonCenterX - (mScrollView.getWidth() / 2), 0);
                        }

                        // Clearing every child first leaves only one button selected.
                        unselectButtons();
                        v.setSelected(true);
                        chanel.selectStream(((String) v.getTag()));

                        if (mListener != null) {
                            mListener.onStreamSelectionChanged();
                        }
                    }
                });
                // Weight 1 with width 0 splits the row evenly between the buttons; WRAP_CONTENT
                // lets each scrolling button take its text width.
                if (twoItems) {
                    lp.weight = 1;
                    lp.width = 0;

                } else {
                    lp.weight = 0;
                    lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                }
                streamButton.setLayoutParams(lp);

            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a reload made while the fragment was not resumed sets mIsDirty, so a plain resume
        // keeps the existing buttons.
        if (mIsDirty) {
            if (mCategoriesContainer != null) {
                mCategoriesContainer.removeAllViews();
            }
            if (mTwoCategoriesContainer != null) {
                mTwoCategoriesContainer.removeAllViews();
            }
            loadStreams();
        }
    }

    @Override
    public synchronized void reload() {
        // When not resumed, the rebuild waits for onResume instead of touching the views now.
        if (!isResumed()) {
            mIsDirty = true;
        } else {
            if (mCategoriesContainer != null) {
                mCategoriesContainer.removeAllViews();
            }
            if (mTwoCategoriesContainer != null) {
                mTwoCategoriesContainer.removeAllViews();
            }
            loadStreams();
        }
    }

    /**
     * The loop walks only mContainer, the container last chosen by loadStreams.
     */
    private void unselectButtons() {
        if (mContainer != null) {
            int childsCount = mContainer.getChildCount();
            for (int i = 0; i < childsCount; i++) {
                View childView = mContainer.getChildAt(i);
                childView.setSelected(false);
            }
        }
    }

    public interface StreamListener {
        public void onStreamSelectionChanged();
    }
}
