/*
 * Lets ez-vcard read and write the X-ANDROID-CUSTOM property. When this scribe is registered, the
 * library calls _parseText for each such line it reads and _writeText for each AndroidCustomField
 * it writes, always as plain text.
 */
package com.nortevia.contactexporter.custom;

import com.github.mangstadt.vinnie.io.VObjectPropertyValues;

import ezvcard.VCardDataType;
import ezvcard.VCardVersion;
import ezvcard.io.ParseContext;
import ezvcard.io.scribe.VCardPropertyScribe;
import ezvcard.io.text.WriteContext;
import ezvcard.parameter.VCardParameters;

/**
 * Reads and writes AndroidCustomField as the property X-ANDROID-CUSTOM, its values separated by
 * ";" and escaped the way ez-vcard escapes semi-structured values.
 */
public class AndroidCustomFieldScribe extends VCardPropertyScribe<AndroidCustomField> {

    public AndroidCustomFieldScribe() {
        // The library matches lines by this name, so only lines named X-ANDROID-CUSTOM come back
        // as AndroidCustomField.
        super(AndroidCustomField.class, "X-ANDROID-CUSTOM");
    }

    @Override
    protected VCardDataType _defaultDataType(VCardVersion version) {
        return VCardDataType.TEXT;
    }

    @Override
    protected String _writeText(AndroidCustomField property, WriteContext context) {
        // vCard 2.1 does not escape commas.
        boolean escapeCommas = (context.getVersion() != VCardVersion.V2_1);
        // E.g. the values [a, b;c] are written as a;b\;c. The write context decides whether empty
        // trailing values keep their semicolons.
        return VObjectPropertyValues.writeSemiStructured(property.getValues(), escapeCommas, context.isIncludeTrailingSemicolons());
    }

    @Override
    protected AndroidCustomField _parseText(String value, VCardDataType dataType, VCardParameters parameters, ParseContext context) {
        AndroidCustomField property = new AndroidCustomField();
        // This splits on unescaped semicolons and removes the escapes, so a;b\;c comes back as [a,
        // b;c].
        property.getValues().addAll(VObjectPropertyValues.parseSemiStructured(value));
        return property;
    }
}
