package com.nortevia.contactexporter.custom;

import java.util.ArrayList;
import java.util.List;

import ezvcard.property.VCardProperty;

/**
 * The X-ANDROID-CUSTOM vCard property: a list of values. For a contact's account, value 0 is the
 * account type and value 1 the account name. Read and written by AndroidCustomFieldScribe.
 */
public class AndroidCustomField extends VCardProperty {

    private final List<String> values = new ArrayList<String>();

    public List<String> getValues() {
        return values;
    }
}
