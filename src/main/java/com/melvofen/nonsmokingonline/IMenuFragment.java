/*
 * Lets each menu fragment report its title as a string resource id.
 */
package com.melvofen.nonsmokingonline;

public interface IMenuFragment {
    public int getFragmentTitleId();
}
