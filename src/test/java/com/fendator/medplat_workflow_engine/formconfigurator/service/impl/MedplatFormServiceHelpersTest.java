/*
 * Spring Boot integration tests that drive the MedplatFormService bean against the application's
 * database and file store, with the current user fixed by the stub.user properties. One test
 * checks the SQL column helpers on a plain table and on a table described only by a row in
 * mfa_entity_master. Another uploads a PNG and a generated MPEG-4 clip, reads them and their
 * thumbnails back, and links the image to a second version. A third checks that unknown media are
 * refused, and the last saves, updates and scripts a standard field, reading it back through
 * getAllStandardFields each time.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.service.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendator.medplat_workflow_engine.config.MedplatWorkflowEngineApplication;
import com.fendator.medplat_workflow_engine.exception.MedplatFormUserException;
import com.fendator.medplat_workflow_engine.formconfigurator.dto.MedplatFormDocumentDto;
import com.fendator.medplat_workflow_engine.formconfigurator.dto.MedplatFormStandardFieldDto;
import com.fendator.medplat_workflow_engine.formconfigurator.service.MedplatFormService;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;

/**
 * J9 query helpers on the LLM stand-in's answers, J10 media files with their thumbnails, J11
 * standard fields, through the MedplatFormService bean. The current user is one of the security
 * list, so the standard-field script runs.
 */
@SpringBootTest(classes = MedplatWorkflowEngineApplication.class, properties = {"stub.user.id=7101", "stub.user.name=usera"})
class MedplatFormServiceHelpersTest {

    @Autowired
    private MedplatFormService service;

    // Used beside the service to set up rows and to count rows directly, so the assertions do not
    // rely only on the service's own reads.
    @Autowired
    private JdbcTemplate jdbc;

    // Fills the whole image with one colour, so the tests can check sizes rather than content.
    private static BufferedImage picture(int width, int height, Color color) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, width, height);
        return image;
    }

    /** 120 frames: the video thumbnail is taken at frame 100. */
    private static byte[] tinyVideo() throws Exception {
        // The recorder writes to a File, so the clip goes through a temporary file that is deleted
        // once its bytes are read.
        File file = File.createTempFile("form2-clip", ".mp4");
        Java2DFrameConverter converter = new Java2DFrameConverter();
        // Closing the recorder at the end of this block finishes the mp4 before its bytes are read
        // below.
        try (FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file, 64, 64)) {
            recorder.setFormat("mp4");
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
            recorder.setFrameRate(25);
            recorder.start();
            // At 25 frames a second, 120 frames make 4.8 seconds; the red value 2 * i runs from 0
            // to 238, inside Color's 0..255 range.
            for (int i = 0; i < 120; i++) {
                recorder.record(converter.convert(picture(64, 64, new Color(2 * i, 80, 200))));
            }
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        file.delete();
        return bytes;
    }

    @Test
    void queryHelpersRunOnTheLlmAnswerAndExpandTables() {
        jdbc.execute("create table if not exists form2_column_probe (id integer, code text, state text)");
        // p.* is expanded to the probe table's columns id, code and state, and the alias total
        // follows them.
        assertEquals(List.of("id", "code", "state", "total"),
                service.returnColumnsQuery("select p.*, count(*) as total from form2_column_probe p group by p.id"));

        // A random table name keeps this metadata row apart from rows left by earlier runs; no
        // such table is created, only its description in column_info.
        String mobileTable = "form2_mobile_" + UUID.randomUUID().toString().replace("-", "");
        jdbc.update("insert into mfa_entity_master (table_name, column_info) values (?, ?)", mobileTable,
                "{\"member_id\": \"INTEGER\", \"first_name\": \"TEXT\"}");
        // The columns of m.* come from the keys of the column_info JSON, and visit_date from the
        // other table's selected column.
        assertEquals(List.of("member_id", "first_name", "visit_date"),
                service.returnColumnsQueryForMobile("select m.*, v.visit_date from " + mobileTable + " m join visit v on true"));

        // A query using no PostgreSQL-only syntax comes back unchanged.
        assertEquals("select id from form2_column_probe", service.convertPostgreSQLToSQLLite("select id from form2_column_probe"));
        // The regex metacharacters . and * are escaped; in Java source "a\\.b\\*" is the text
        // a\.b\*.
        assertEquals("a\\.b\\*", service.naturalLanguageToRegex("a.b*"));
    }

    @Test
    void imageAndVideoAreStoredWithThumbnailsAndFoundAgain() throws Exception {
        // One fresh version UUID ties both uploads together for the counts at the end.
        UUID version = UUID.randomUUID();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture(20, 10, Color.RED), "png", png);
        // The returned map holds lists with one entry per uploaded file, so index 0 of each list
        // belongs to photo.png.
        Map<String, Object> uploaded = service.uploadFile(
                List.of(new MockMultipartFile("file", "photo.png", "image/png", png.toByteArray())), version, "form2-media");
        UUID imageUUID = ((List<UUID>) uploaded.get("docIds")).get(0);
        String imageName = ((List<String>) uploaded.get("mediaFileNames")).get(0);
        // The stored name keeps the base name and extension with digits between them, and the
        // thumbnail name swaps .png for _.jpg.
        assertTrue(imageName.matches("photo\\d+\\.png"), imageName);
        assertEquals(imageName.replace(".png", "_.jpg"), ((List<String>) uploaded.get("fileNamesTh")).get(0));

        byte[] video = tinyVideo();
        // The video takes the byte-array path directly rather than the multipart one.
        MedplatFormDocumentDto videoDto = service.uploadFileToFileSystem(video, "clip.mp4", "video/mp4", version, "form2-media");
        assertEquals(videoDto.getFileName().replace(".mp4", "_.jpg"), videoDto.getFileNameTh());

        // The original bytes come back unchanged, found by version and media UUID.
        assertArrayEquals(png.toByteArray(), Files.readAllBytes(service.getFile(version, imageUUID).toPath()));
        assertArrayEquals(video, Files.readAllBytes(service.getFileByUUID(videoDto.getMediaUUID(), false).toPath()));
        BufferedImage imageThumb = ImageIO.read(service.getFileByUUID(imageUUID, true));
        // The 20 by 10 image gives an 8 by 4 thumbnail, keeping its 2:1 ratio.
        assertEquals(8, imageThumb.getWidth());
        assertEquals(4, imageThumb.getHeight());
        BufferedImage videoThumb = ImageIO.read(service.getFileByUUID(videoDto.getMediaUUID(), true));
        // The video thumbnail keeps the clip's 64-pixel frame width.
        assertEquals(64, videoThumb.getWidth());
        assertEquals(videoDto.getFileName(),
                service.getFileByMediaUUIDAndMediaName(videoDto.getFileName(), videoDto.getMediaUUID()).getName());

        // The LinkedHashMap keeps the order of the names asked for, so its values read true for
        // the upload and false for the random name.
        LinkedHashMap<String, Boolean> exists = service.checkIfFilesExistOrNot(List.of(imageName, "form2-" + UUID.randomUUID()));
        assertEquals(List.of(true, false), List.copyOf(exists.values()));

        // The reference reuses the image's media UUID and file names under a second version.
        UUID otherVersion = UUID.randomUUID();
        MedplatFormDocumentDto reference = new MedplatFormDocumentDto();
        reference.setMediaUUID(imageUUID);
        reference.setVersionHistoryUUID(otherVersion);
        reference.setFileName(imageName);
        reference.setFileNameTh(imageName.replace(".png", "_.jpg"));
        reference.setExtension("png");
        reference.setActualFileName("photo.png");
        reference.setModuleId(videoDto.getModuleId());
        service.createShallowMediaReference(reference);
        // The image is now found under the second version as well, with the same stored name.
        assertEquals(imageName, service.getFile(otherVersion, imageUUID).getName());
        // The shallow reference adds no second bucket row for the image.
        assertEquals(1, jdbc.queryForObject("select count(*) from medplat_form_document_bucket where media_uuid = ?",
                Integer.class, imageUUID));
        // Three links: the image and the video under the first version, and the image again under
        // the second.
        assertEquals(3, jdbc.queryForObject("select count(*) from medplat_form_document_rel where version_reference_uuid in (?, ?)",
                Integer.class, version, otherVersion));
    }

    @Test
    void unknownMediaIsRefused() {
        UUID unknown = UUID.randomUUID();
        // Each lookup of a media UUID that was never stored raises MedplatFormUserException.
        assertThrows(MedplatFormUserException.class, () -> service.getFile(UUID.randomUUID(), unknown));
        assertThrows(MedplatFormUserException.class, () -> service.getFileByUUID(unknown, true));
        assertThrows(MedplatFormUserException.class, () -> service.getFileByMediaUUIDAndMediaName("none.png", unknown));
    }

    private MedplatFormStandardFieldDto listed(String code) {
        // Returns null when no listed field has the code, so a later getter call would fail the
        // test.
        return service.getAllStandardFields().stream().filter(field -> code.equals(field.getFieldCode())).findFirst()
                .orElse(null);
    }

    @Test
    void standardFieldsAreSavedUpdatedListedAndScripted() {
        // A random code keeps each run's field apart from earlier ones.
        String code = "form2_" + UUID.randomUUID();
        MedplatFormStandardFieldDto field = new MedplatFormStandardFieldDto();
        field.setFieldCode(code);
        field.setFieldName("Mobile number");
        field.setFieldType("TB");
        field.setFieldConfig("{\"maxLength\": 10}");
        service.saveStandardField(field);
        MedplatFormStandardFieldDto saved = listed(code);
        assertNotNull(saved.getUuid());
        assertEquals("{\"maxLength\": 10}", saved.getFieldConfig());
        // The user is shown as name<br>(user name), both usera from the stub properties.
        assertEquals("usera<br>(usera)", saved.getUser());

        saved.setFieldName("Phone number");
        service.updateStandardField(saved);
        MedplatFormStandardFieldDto updated = listed(code);
        assertEquals("Phone number", updated.getFieldName());
        // modifiedBy is the id from stub.user.id.
        assertEquals(7101, updated.getModifiedBy());
        assertEquals("usera<br>(usera)", updated.getUser());

        // The script returns the number of rows it changed, here the one field with this code.
        assertEquals(1, service.executeFlywayForStandardField(
                "update medplat_form_standard_field_master set field_name = 'Contact number' where field_code = '" + code + "'"));
        assertEquals("Contact number", listed(code).getFieldName());

        MedplatFormStandardFieldDto missing = new MedplatFormStandardFieldDto();
        missing.setUuid(UUID.randomUUID());
        // An update for a UUID with no stored field is refused.
        assertThrows(MedplatFormUserException.class, () -> service.updateStandardField(missing));
    }
}
