/*
 * Screen for choosing several Facebook friends. It shows the picker layout with multi-choice on
 * and builds its presenter from the friends the caller has already selected. The pick menu action
 * asks the presenter to complete.
 */
package com.bratero.crunch.crunchuploadclients;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.bratero.crunch.R;
import com.bratero.crunch.app.GalleryApp;
import com.bratero.crunch.crunch.mvp.Presenter;

import java.io.Serializable;
import java.util.List;

public class FriendsPickersActivity extends PickerActivity {
    public static final String SELECTED_USERS = "selected_users";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crunch_friends_pickers_layout);
        bindCommonViews();
        getAdapter().setMultyChoise(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pick_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.pick:
                getPresenter().completed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Presenter onCreatePresenter() {
        GalleryApp app = (GalleryApp) getApplicationContext();
        // The extra is optional, and when it is absent the presenter receives null as its
        // preselected list. The cast is unchecked, so the extra must be a List of
        // FacebookCommonGraphObject or a later read of its elements fails.
        Serializable selectedusers = getIntent().getSerializableExtra(SELECTED_USERS);
        return new FriendsPickerPresenter(app, new GetFriednsInteractor(app), (List<FacebookCommonGraphObject>) selectedusers);
    }

    @Override
    protected FriendsPickerPresenter getPresenter() {
        return (FriendsPickerPresenter) super.getPresenter();
    }
}
