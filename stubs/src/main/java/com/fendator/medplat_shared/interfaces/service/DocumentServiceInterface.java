// Stand-in for the host platform's shared module (com.fendator.medplat_shared): stores files per
// module and finds them again.
package com.fendator.medplat_shared.interfaces.service;

import java.io.File;

public interface DocumentServiceInterface {

    File uploadFileToFileSystem(byte[] bytes, String fileName, String moduleName);

    Integer getModuleIdByModuleName(String moduleName);

    File getFileForFormConfigurator(Integer moduleId, String fileName);
}
