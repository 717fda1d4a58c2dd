/*
 * Presenter for the friend picker. It loads friends through GetFriednsInteractor and turns each
 * into a list row. It allows several selections, seeded from the preselected list, and routes
 * search queries to the same interactor through SearchQueryPresentersModule.
 */
package com.bratero.crunch.crunchuploadclients;

import com.bratero.crunch.app.GalleryApp;
import com.bratero.crunch.crunch.mvp.SearchQueryPresentersModule;

import java.util.List;

public class FriendsPickerPresenter extends PickerPresenter<FacebookCommonGraphObject> {
    private final GetFriednsInteractor mInteractor;

    public FriendsPickerPresenter(GalleryApp app, GetFriednsInteractor interactor, List<FacebookCommonGraphObject> preselectedData) {
        super(app, interactor);
        mInteractor = interactor;
        setConverter(new FriendConverter());
        setSelectionManager(new MultipleSelectedStrategy(preselectedData));
        regsiterPresenterModule(new SearchQueryPresentersModule(mInteractor));
    }

    private class FriendConverter extends BasicItemsConverter<FacebookCommonGraphObject> {
        @Override
        public UILoadingError convertError(AbstractInteractor.LoadingException ex) {
            // Only the offline case becomes a user-facing error; any other loading failure yields
            // null.
            if (!hasInternetConnection()){
                return new UILoadingError(ex, "No network", PickerActivity.NO_NETWOKR);
            }
            return null;
        }

        @Override
        protected UIListItem converSingleItem(FacebookCommonGraphObject dataItem) {
            // The friend's name fills the LocationName slot, the address is null for friends, and
            // the id's hash serves as the row id.
            return new UIListItem(dataItem.IconUrl, dataItem.LocationName, dataItem.Address, dataItem.Id.hashCode());
        }
    }
}
