// Stand-in for the maker's processor API: a labelled text field of a form.
package com.cattura.share.processor.data_provider.forms;

import com.cattura.share.processor.data_provider.Element;

import lombok.Data;

@Data
public class TextElement implements Element {
    private final String _label;
    private final String _value;
    private String _ID;
}
