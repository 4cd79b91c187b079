// Stand-in for the host platform's shared module (com.fendator.medplat_shared): keeps an Aadhaar
// number in the vault and gives back the reference key stored in its place.
package com.fendator.medplat_shared.interfaces.service;

public interface AdhaarVaultServiceInterface {

    String saveAadhaarNumber(String aadhaarNumber);
}
