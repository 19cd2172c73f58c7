/*
 * Holds no state or behavior beyond a public no-argument constructor.
 */
package com.cyririo.fgo.fgowiki;

public class DataBindingInfo {

  public DataBindingInfo () {}
}
