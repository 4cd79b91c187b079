// Stand-in for the host platform's shared module (com.fendator.medplat_shared): the signed-in
// user of the current request.
package com.fendator.medplat_shared.interfaces.data;

public interface ImtechoSecurityUserInterface {

    Integer getId();

    String getUserName();
}
