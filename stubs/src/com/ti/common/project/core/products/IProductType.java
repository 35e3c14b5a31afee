/*
 * Stand-in for the host's product type (a kind of software package, in several versions), not
 * available outside the host. Canonical instances from ProductDiscoveryManager.
 */
package com.ti.common.project.core.products;

public interface IProductType {

  String getId();

  String getName();
}
