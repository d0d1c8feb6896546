package com.draravan.cfpapp.activities;

/**
 * This interface is to display tips
 *
 */
public interface DisplayTipsInterface {

    /**
     * Implemented by screens that show tips when displayTips is called.
     */
    public void displayTips();
}
