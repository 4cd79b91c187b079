// Stand-in for the host platform's shared module (com.fendator.medplat_shared): takes an
// "administer" command (JSON) for the vaccine inventory.
package com.fendator.medplat_shared.interfaces.service;

public interface InventoryCommandServiceInterface {

    void administer(String commandJson);
}
