package com.sonyericsson.album.fullscreen.iqi.parameters;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.nio.charset.Charset;

/**
 * A parser for parsing IQI mapping files.
 */
public class IQIMappingParser {

    private static final String CHARSET = "UTF-8";

    private static final String PARAM_SEPARATOR = ",";

    private static final String PRODUCT_NAME_SEPARATOR = "/";

    private static final int PARAM_COUNT_MINIMUM = 3;

    private static final int PARAM_FILE_NAME_INDEX = 0;

    private static final int PARAM_PRODUCT_NAME_INDEX = 1;

    private static final int PARAM_ISO_INDEX = 2;

    private static final int PARAM_FLASH_INDEX = 3;

    private static final int PARAM_VIVID_INDEX = 4;

    /**
     * Parses an IQI mapping file.
     * @param is The input stream to parse
     * @return A list with all the mappings in the stream.
     * @throws IOException If the input stream could not be parsed for some reason
     */
    public IQIMappingList parse(final InputStream is) throws IOException {
        // Lines are decoded as UTF-8 whatever the platform default charset. The stream is not
        // closed here.
        final LineNumberReader reader = new LineNumberReader(
                new InputStreamReader(is, Charset.forName(CHARSET)));
        String line = reader.readLine();

        final IQIMappingList list = new IQIMappingList();
        while (line != null) {
            IQIMapping mapping = parseLine(line);
            if (mapping != null) {
                list.addMapping(mapping);
            }
            line = reader.readLine();
        }

        // A file with no usable line is an error rather than an empty list, so a returned list
        // always holds at least one mapping.
        if (list.getNumMappings() == 0) {
            throw new IOException("Could not find any valid mappings in the mapping file.");
        }

        return list;
    }

    private IQIMapping parseLine(final String line) {
        String[] params = line.split(PARAM_SEPARATOR);
        // File name, product and ISO fields are required; flash and vivid are optional.
        // String.split drops trailing empty fields, so "f,A," has only two fields and is skipped.
        if (params == null || params.length < PARAM_COUNT_MINIMUM) {
            return null;
        }

        final IQIMapping mapping = new IQIMapping();

        mapping.setFileName(params[PARAM_FILE_NAME_INDEX]);

        // Example: "A/B" yields two names, and each is matched separately without regard to case.
        String[] productNames = params[PARAM_PRODUCT_NAME_INDEX].split(PRODUCT_NAME_SEPARATOR);
        mapping.setProductNames(productNames);

        try {
            // parseInt does not trim, so " 400" or an empty field leaves ISO unset, and the
            // mapping then matches any ISO.
            int value = Integer.parseInt(params[PARAM_ISO_INDEX]);
            mapping.setISO(value);
        } catch (NumberFormatException ignore) {
            // Ignore, ISO param is not set
        }

        // Example: "f,A/B,400,1" sets ISO 400 and flash but leaves vivid unset.
        if (params.length > PARAM_FLASH_INDEX) {
            try {
                int value = Integer.parseInt(params[PARAM_FLASH_INDEX]);
                mapping.setFlash(value);
            } catch (NumberFormatException ignore) {
                // Ignore, Flash param is not set
            }
        }

        if (params.length > PARAM_VIVID_INDEX) {
            try {
                int value = Integer.parseInt(params[PARAM_VIVID_INDEX]);
                mapping.setVivid(value);
            } catch (NumberFormatException ignore) {
                // Ignore, Vivid param is not set
            }
        }

        return mapping;
    }

}
