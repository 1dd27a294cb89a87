package com.bralelor.commons.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.StringUtils;

/**
 * Stand-in for the platform's shared library (com.bralelor.commons): writes one-sheet .xlsx files (plain
 * SpreadsheetML parts in a zip: a title row, then one row per record; numbers as numbers, the rest as text).
 */
public class ExcelExportUtils {

    private static final String MAIN_NS = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";
    private static final String REL_NS = "http://schemas.openxmlformats.org/package/2006/relationships";
    private static final String DOC_REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";

    public static byte[] exportExcelData(String sheetName, List<String> titles, List<List<Object>> data) throws IOException {
        StringBuilder sheet = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><worksheet xmlns=\"")
                .append(MAIN_NS).append("\"><sheetData>");
        appendRow(sheet, titles);
        for (List<Object> row : data) {
            appendRow(sheet, row);
        }
        sheet.append("</sheetData></worksheet>");
        // Sheet names are at most 31 characters and may not contain []:*?/\
        String name = StringUtils.left(sheetName.replaceAll("[\\[\\]:*?/\\\\]", "_"), 31);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            put(zip, "[Content_Types].xml", "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
                    + "<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\">"
                    + "<Default Extension=\"rels\" ContentType=\"application/vnd.openxmlformats-package.relationships+xml\"/>"
                    + "<Default Extension=\"xml\" ContentType=\"application/xml\"/>"
                    + "<Override PartName=\"/xl/workbook.xml\" ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml\"/>"
                    + "<Override PartName=\"/xl/worksheets/sheet1.xml\" ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml\"/>"
                    + "</Types>");
            put(zip, "_rels/.rels", "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><Relationships xmlns=\"" + REL_NS + "\">"
                    + "<Relationship Id=\"rId1\" Type=\"" + DOC_REL + "/officeDocument\" Target=\"xl/workbook.xml\"/></Relationships>");
            put(zip, "xl/workbook.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><workbook xmlns=\"" + MAIN_NS
                    + "\" xmlns:r=\"" + DOC_REL + "\"><sheets><sheet name=\"" + escape(name) + "\" sheetId=\"1\" r:id=\"rId1\"/></sheets></workbook>");
            put(zip, "xl/_rels/workbook.xml.rels", "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><Relationships xmlns=\"" + REL_NS + "\">"
                    + "<Relationship Id=\"rId1\" Type=\"" + DOC_REL + "/worksheet\" Target=\"worksheets/sheet1.xml\"/></Relationships>");
            put(zip, "xl/worksheets/sheet1.xml", sheet.toString());
        }
        return out.toByteArray();
    }

    /**
     * "image_name" and "cloud_image.image_name" both give "imageName": a table prefix is dropped.
     */
    public static String underlineToCamelCase(String name) {
        String column = StringUtils.substringAfterLast(name, ".");
        if (column.isEmpty()) {
            column = name;
        }
        StringBuilder result = new StringBuilder();
        boolean upper = false;
        for (char c : column.toCharArray()) {
            if (c == '_') {
                upper = true;
            } else {
                result.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return result.toString();
    }

    private static void appendRow(StringBuilder sheet, List<?> cells) {
        sheet.append("<row>");
        for (Object cell : cells) {
            if (cell instanceof Number) {
                sheet.append("<c><v>").append(cell).append("</v></c>");
            } else {
                sheet.append("<c t=\"inlineStr\"><is><t xml:space=\"preserve\">")
                        .append(escape(cell == null ? "" : cell.toString())).append("</t></is></c>");
            }
        }
        sheet.append("</row>");
    }

    private static String escape(String text) {
        StringBuilder result = new StringBuilder();
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': result.append("&amp;"); break;
                case '<': result.append("&lt;"); break;
                case '>': result.append("&gt;"); break;
                case '"': result.append("&quot;"); break;
                default:
                    // control characters other than tab and line breaks are not allowed in XML
                    if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') {
                        result.append(c);
                    }
            }
        }
        return result.toString();
    }

    private static void put(ZipOutputStream zip, String path, String content) throws IOException {
        zip.putNextEntry(new ZipEntry(path));
        zip.write(content.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }
}
