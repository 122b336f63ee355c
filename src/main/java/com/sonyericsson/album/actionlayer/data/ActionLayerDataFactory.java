package com.sonyericsson.album.actionlayer.data;

import com.sonyericsson.album.adapter.ItemAdapter;
import com.sonyericsson.album.fullscreen.presentation.data.BurstPresentationData;
import com.sonyericsson.album.fullscreen.presentation.data.PresentationData;
import com.sonyericsson.album.list.AlbumItem;

/**
 * Factory class used for generating the specific actionlayerdata from the current presentationdata
 * type.
 */
public class ActionLayerDataFactory {

    /**
     * Generates an ActionLayerData object from the specific type of presentationdata.
     * @param presentationData The current {@link PresentationData} instance that represents
     *                           the item selected.
     * @return The specific {@link ActionLayerData} instance matching the presentation data type.
     */
    public static ActionLayerData fromPresentationData(PresentationData presentationData) {
        // presentationData must not be null, since getType() is called on it before anything else.
        PresentationData.PresentationDataType presentationDataType = presentationData.getType();
        AlbumItem currentAlbumItem = presentationData.getAlbumItem();
        switch (presentationDataType) {
        case MEDIA:
            return new MediaActionLayerData(currentAlbumItem);
        case BURST:
            // This cast assumes every BURST presentation data is a BurstPresentationData. Any
            // other class reporting BURST fails here with ClassCastException.
            ItemAdapter burstAdapter = ((BurstPresentationData)presentationData).getAdapter();
            return new BurstActionLayerData(burstAdapter, currentAlbumItem);
        // A presentation type with no case here fails fast rather than returning null, so new
        // types must be added to this switch.
        default:
            throw new IllegalArgumentException("Illegal presentation type : " + presentationDataType);
        }
    }

}
