/*
 * Callbacks through which long-running work reports progress and asks the host to refresh its
 * list; VCFGenerator calls setProgressBar once per contact.
 */
package com.nortevia.contactexporter.custom;

public interface ActivityInterface {

    void setProgressBar(int max, int progress);

    void updateList();
}
