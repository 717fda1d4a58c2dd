/*
 * Forwards the text of a view's input to a SearchQueryListener while the view is attached. It
 * registers itself as a TextWatcher on attach and removes itself on detach. The attached view must
 * implement SearchQueryView, or the cast fails.
 */
package com.bratero.crunch.crunch.mvp;

import android.text.Editable;
import android.text.TextWatcher;

public class SearchQueryPresentersModule extends PresentersModule implements TextWatcher {
    private final SearchQueryListener mListener;
    private String mSearchQuery = null;
    private SearchQueryView mView;

    public interface SearchQueryListener {
        public void setSearchQuery(String query);
    }
    public interface SearchQueryView {
        public void register(TextWatcher watcher);
        public void unregister(TextWatcher watcher);
    }

    public SearchQueryPresentersModule(SearchQueryListener listener) {
        mListener = listener;
    }

    @Override
    protected void onAttachView(PresenterView view) {
        super.onAttachView(view);
        mView = (SearchQueryView) view;
        mView.register(this);
    }

    @Override
    protected void onDetachView() {
        super.onDetachView();
        mView.unregister(this);
        mView = null;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        //do nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String searchSting = s != null ? s.toString() : null;
        // The first change is always forwarded; after that, only a change to different text is. So
        // "ab" followed by "ab" calls setSearchQuery once. A null after non-null text is forwarded
        // too.
        if (mSearchQuery == null) {
            mListener.setSearchQuery(searchSting);
        } else {
            if (!mSearchQuery.equals(searchSting)) {
                mListener.setSearchQuery(searchSting);
            }
        }
        mSearchQuery = searchSting;
    }

    @Override
    public void afterTextChanged(Editable s) {
        //do nothing
    }
}
