// Stand-in for the maker's processor API: an element of a plug-in's data or form.
package com.cattura.share.processor.data_provider;

public interface Element {
    enum TYPE {
        VIDEO_FRAME
    }
}
