/*
 * Plugs a GetLocationInteractor into the generic picker presenter. It sets single selection and a
 * converter that turns place objects and loading errors into UI values. It also registers two
 * modules that are each given the same interactor, so location updates and search text reach the
 * same paging state.
 */
package com.bratero.crunch.crunchuploadclients;

import com.bratero.crunch.app.GalleryApp;
import com.bratero.crunch.crunch.mvp.LocationPresenterModule;
import com.bratero.crunch.crunch.mvp.SearchQueryPresentersModule;

public class LocationPickerPresenter extends PickerPresenter<FacebookCommonGraphObject> {

    private final GetLocationInteractor mInteractor;

    public LocationPickerPresenter(GalleryApp app, GetLocationInteractor interactor) {
        super(app, interactor);
        mInteractor = interactor;
        setConverter(new LocationGraphconverter());
        setSelectionManager(new SingleSelectedStrategy());
        // The same interactor instance is handed to both modules. Both setLocation and
        // setSearchQuery reset its paging.
        regsiterPresenterModule(new LocationPresenterModule(app.getAndroidContext(), mInteractor));
        regsiterPresenterModule(new SearchQueryPresentersModule(mInteractor));
    }

    private class LocationGraphconverter extends BasicItemsConverter<FacebookCommonGraphObject> {

        @Override
        public UILoadingError convertError(AbstractInteractor.LoadingException ex) {
            // NoSearchParams maps to the "not selected" code whatever the network state. Any other
            // error becomes the no-network code only when there is no connection, and otherwise
            // null is returned.
            UILoadingError eror = null;
            if (ex instanceof GetLocationInteractor.NoSearchParams) {
                eror = new UILoadingError(ex, "Not selected", PickerActivity.NO_LOCATION_AND_SEATCH_QUERY);
            } else if (!hasInternetConnection()) {
                eror = new UILoadingError(ex, "No network", PickerActivity.NO_NETWOKR);
            }
            return eror;
        }

        @Override
        protected UIListItem converSingleItem(FacebookCommonGraphObject dataItem) {
            // The row id is the hash of the place Id string.
            return new UIListItem(dataItem.IconUrl, dataItem.LocationName, dataItem.Address, dataItem.Id.hashCode());
        }
    }

}
