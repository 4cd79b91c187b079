// Stand-in for the host platform's shared module (com.fendator.medplat_shared): the
// DocumentServiceInterface. Files are written under the folder of the setting stub.document.root,
// one folder per module name; a module's id is its row in the host table document_module_master
// (created on first use).
package com.fendator.medplat_shared.standin;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

import com.fendator.medplat_shared.interfaces.service.DocumentServiceInterface;

public class DocumentServiceStandIn implements DocumentServiceInterface {

    private final Path root;

    private final JdbcTemplate jdbcTemplate;

    DocumentServiceStandIn(String root, JdbcTemplate jdbcTemplate) {
        this.root = Path.of(root);
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    public File uploadFileToFileSystem(byte[] bytes, String fileName, String moduleName) {
        getModuleIdByModuleName(moduleName);
        Path file = root.resolve(moduleName).resolve(fileName);
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, bytes);
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to store " + fileName, e);
        }
        return file.toFile();
    }

    @Override
    public Integer getModuleIdByModuleName(String moduleName) {
        jdbcTemplate.update("insert into document_module_master (module_name) values (?) on conflict (module_name) do nothing",
                moduleName);
        return jdbcTemplate.queryForObject("select id from document_module_master where module_name = ?",
                Integer.class, moduleName);
    }

    @Override
    public File getFileForFormConfigurator(Integer moduleId, String fileName) {
        List<String> moduleNames = jdbcTemplate.queryForList(
                "select module_name from document_module_master where id = ?", String.class, moduleId);
        if (moduleNames.isEmpty()) {
            throw new IllegalArgumentException("No document module with id " + moduleId);
        }
        return root.resolve(moduleNames.get(0)).resolve(fileName).toFile();
    }
}
