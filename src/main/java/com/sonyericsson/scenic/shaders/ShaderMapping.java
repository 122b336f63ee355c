package com.sonyericsson.scenic.shaders;

/**
 * This class is used internally to represent a mapping between an user uniform
 * (a custom uniform name) to a Scenic internal variable (also know as global).
 * The mapping is represented as following:
 *
 *                [31:24]        [23:16]        [15:0]
 * The 32 bit :   Type           Info           Value
 */
public class ShaderMapping {
   /*
    * Describes what kind of mapping this is. A geometry mapping, light mapping, etc.
    */
    public static final int GEOMETRY_MAPPING = 1;
    public static final int LIGHT_MAPPING = 2;
    public static final int GLOBAL_MAPPING = 3;
    public static final int MATERIAL_MAPPING = 4;
    public static final int CUSTOM_MAPPING = 5;
    /**
     * Shifting by 24 puts the type in the top byte, so LIGHT_MAPPING becomes 2 << 24 = 0x02000000.
     * All type values are nonzero, which lets 0 mean "no mapping".
     */
    private static final int TYPE_SHIFT_BITS = 24;

    /*
     * These describe the different geometry mappings. They are passed around in the lower 16 bits.
     */
    public static final int U_V_MATRIX4 = 1;
    /**
     * Geometry values start at 1. The light and material values below reuse the same numbers (1 is
     * U_V_MATRIX4, U_LIGHT_AMBIENT_COLOR and U_MATERIAL_DIFFUSE_COLOR), so only the type byte
     * tells them apart.
     */
    public static final int U_MVP_MATRIX4 = 2;
    public static final int U_MV_MATRIX4 = 3;
    public static final int U_IT_MV_MATRIX4 = 4;
    public static final int U_I_MV_MATRIX4 = 5;
    public static final int U_MVO_MATRIX4 = 6;
    public static final int U_EYE_POS3 = 7;
    public static final int U_NORMAL_MATRIX3 = 8;
    public static final int U_NBR_LIGHTS = 9;
    public static final int U_P_MATRIX4 = 10;
    public static final int U_M_MATRIX4 = 11;
    public static final int U_PV_MATRIX4 = 12;

    // This is the prefix string to identify a light mapping.
    private static final String LIGHT_PREFIX = "u_light_";
    /*
     * These describe the different light mappings. They are passed around in the lower 16 bits.
     */
    public static final int U_LIGHT_AMBIENT_COLOR = 1;
    public static final int U_LIGHT_ATTENUATION_FACTORS = 2;
    public static final int U_LIGHT_COMPUTE_DISTANCE_ATTENUATION = 3;
    public static final int U_LIGHT_DIFFUSE_COLOR = 4;
    public static final int U_LIGHT_POSITION = 5;
    public static final int U_LIGHT_SPECULAR_COLOR = 6;
    public static final int U_LIGHT_SPOT_CUTOFF_ANGLE = 7;
    public static final int U_LIGHT_DIRECTION = 8;
    public static final int U_LIGHT_SPOT_EXPONENT = 9;


   /*
    * These describe the different material mappings. They are passed around in the lower 16 bits.
    */
    public static final int U_MATERIAL_DIFFUSE_COLOR = 1;
    public static final int U_MATERIAL_EMISSIVE_COLOR = 2;
    public static final int U_MATERIAL_SPECULAR_COLOR = 3;
    public static final int U_MATERIAL_SPECULAR_EXPONENT = 4;
    public static final int U_MATERIAL_AMBIENT_COLOR = 5;

    // Mask for the value field in this int
    private static final int VALUE_MASK = 0xffff; // [15:0]

    // This is where the info field starts in this int
    private static final int INFO_SHIFT_BITS = 16; // [23:16]

    /**
     * Guards the native custom lookup in getMapping.
     */
    private static Object sGlobalLock = new Object();

    /**
     * Only static members are used, so no instance is ever created.
     */
    private ShaderMapping() {

    }

    /**
     * Retrieves the uniform mapping to the corresponding global/constant. This checks the
     * predefined light, geometry and material uniforms, and then custom uniforms added
     * through {@link #addCustomMapping}.
     * Returns 0 if no mapping exists or is found.
     *
     * @param name The name of the uniform.
     * @return The mapping or 0 if none found.
     */
    public static int getMapping(String name) {
        // The light check runs first because it matches by prefix and keyword, not by exact name.
        // A light-prefixed name that fails it still falls through to the other tables.
        int mapping = getLightsMapping(name);
        if (mapping == 0) {
            // Uniform is not from lights array, maybe its from the global variables
            mapping = getGeometryMapping(name);
        }
        if (mapping == 0) {
            mapping = getMaterialMapping(name);
        }
        // Custom names are tried last, so a predefined name always wins over a custom one with the
        // same text.
        if (mapping == 0) {
            // At this point we know its not in our predefined list so we assume it is a custom one
            Integer integer = null;
            synchronized (sGlobalLock) {
                integer = _getCustomMapping(name);
            }
            if (integer != null) {
                mapping = integer.intValue();
            }
        }
        return mapping;
    }

    /**
     * Add a new custom user name to the uniform mappings list.
     *
     * @param name The name of the uniform
     * @return The mapping.
     */
    public static int addCustomMapping(String name) {
        return _addCustomMapping(name);
    }

    /**
     * Get and existing custom user name mapping from the native list.
     *
     * @param name The name of the uniform
     * @return the value of the custom user mapping name.
     */
    public static int getCustomMapping(String name) {
        return _getCustomMapping(name);
    }

    /**
     * Check is the user mapping name is a predifined geometry name or not. If so, return the value.
     *
     * @param name The name of the uniform
     * @return The geometry mapping, or 0 if the name is not a predefined geometry uniform.
     */
    private static int getGeometryMapping(String name) {
        int mapping = 0;
        // Matches are exact and case-sensitive, so "u_mvpmatrix" maps to nothing here.
        if (name.equals("u_VMatrix")) {
            mapping = U_V_MATRIX4;
        } else if (name.equals("u_MMatrix")) {
            mapping = U_M_MATRIX4;
        } else if (name.equals("u_PVMatrix")) {
            mapping = U_PV_MATRIX4;
        } else if (name.equals("u_PMatrix")) {
            mapping = U_P_MATRIX4;
        } else if (name.equals("u_MVPMatrix")) {
            mapping = U_MVP_MATRIX4;
        } else if (name.equals("u_MVMatrix")) {
            mapping = U_MV_MATRIX4;
        } else if (name.equals("u_it_MVMatrix")) {
            mapping = U_IT_MV_MATRIX4;
        } else if (name.equals("u_i_MVMatrix")) {
            mapping = U_I_MV_MATRIX4;
        } else if (name.equals("u_MVOMatrix")) {
            mapping = U_MVO_MATRIX4;
        } else if (name.equals("u_EyePosition")) {
            mapping = U_EYE_POS3;
        } else if (name.equals("u_NormalMatrix")) {
            mapping = U_NORMAL_MATRIX3;
        } else if (name.equals("u_NbrLights")) {
            mapping = U_NBR_LIGHTS;
        }
        // Set it as a geometry mapping.
        if (mapping != 0) {
            // With info 0, only the type is added: u_MVPMatrix gives (1 << 24) | 2 = 0x01000002.
            mapping = setInfo(mapping, 0); // For no value we just set zero
            mapping = setType(mapping, GEOMETRY_MAPPING);
        }
        return mapping;
    }

    /**
     * Check is the user mapping name is a predifined light name or not. If so, return the value.
     *
     * @param name The name of the uniform
     * @return The light mapping, or 0 if the name is not a predefined light uniform.
     */
    private static int getLightsMapping(String name) {
        // Together, these checks require the name to begin with "u_light_" and to have at least
        // one more character.
        if (!name.startsWith(LIGHT_PREFIX)) {
            return 0;
        }
        // Lets check if this is a correct light name.
        // The name has to have more than the LIGHTS prefix
        if (LIGHT_PREFIX.length() >= name.length()) {
            return 0;
        }
        // Lets get what light is specified.
        int lightId = 0;

        // The last '[' is used; with no bracket, the light id stays 0.
        int brackedPos = name.lastIndexOf('[');
        if (brackedPos != -1) {
            // There is a bracket, check if there is a light id after.
            brackedPos++; // Move forward to pass the bracket
            // A '[' at the very end of the name rejects it.
            if (brackedPos >= name.length()) {
                return 0;
            }
            char c = name.charAt(brackedPos);
            // Only the single character after '[' is read, so light ids range from 0 to 9.
            if (c >= '0' && c <= '9') {
                // Its a lightId
                lightId = c - '0';
            } else {
                // Not a number, something is wrong here!
                return 0;
            }
        }
        int lightMappings = 0;
        // indexOf > 0 finds the keyword anywhere after the start. The first keyword found wins, so
        // reordering these tests changes the result for names that contain two keywords.
        if (name.indexOf("ambient_color") > 0) {
            lightMappings = U_LIGHT_AMBIENT_COLOR;
        } else if (name.indexOf("attenuation_factors") > 0) {
            lightMappings = U_LIGHT_ATTENUATION_FACTORS;
        } else if (name.indexOf("compute_distance_attenuation") > 0) {
            lightMappings = U_LIGHT_COMPUTE_DISTANCE_ATTENUATION;
        } else if (name.indexOf("diffuse_color") > 0) {
            lightMappings = U_LIGHT_DIFFUSE_COLOR;
        } else if (name.indexOf("position") > 0) {
            lightMappings = U_LIGHT_POSITION;
        } else if (name.indexOf("specular_color") > 0) {
            lightMappings = U_LIGHT_SPECULAR_COLOR;
        } else if (name.indexOf("spot_cutoff_angle") > 0) {
            lightMappings = U_LIGHT_SPOT_CUTOFF_ANGLE;
        } else if (name.indexOf("direction") > 0) {
            lightMappings = U_LIGHT_DIRECTION;
        } else if (name.indexOf("spot_exponent") > 0) {
            lightMappings = U_LIGHT_SPOT_EXPONENT;
        }
        // Set it as a light mapping.
        if (lightMappings != 0) {
            // For example, "u_light_diffuse_color[1]" gives value 4, info 1 and type 2, which is
            // 0x02010004.
            lightMappings = setInfo(lightMappings, lightId);
            lightMappings = setType(lightMappings, LIGHT_MAPPING);
        }
        return lightMappings;
    }

    /**
     * Check is the user mapping name is a predifined material name or not. If so, return the value.
     *
     * @param name The name of the uniform
     * @return The material mapping, or 0 if the name is not a predefined material uniform.
     */
    private static int getMaterialMapping(String name) {
        int mapping = 0;
        // Material names are exact matches and carry no index, so the info field stays 0.
        if (name.equals("u_material_diffuse_color")) {
            mapping = U_MATERIAL_DIFFUSE_COLOR;
        } else if (name.equals("u_material_emissive_color")) {
            mapping = U_MATERIAL_EMISSIVE_COLOR;
        } else if (name.equals("u_material_specular_color")) {
            mapping = U_MATERIAL_SPECULAR_COLOR;
        } else if (name.equals("u_material_specular_exponent")) {
            mapping = U_MATERIAL_SPECULAR_EXPONENT;
        } else if (name.equals("u_material_ambient_color")) {
            mapping = U_MATERIAL_AMBIENT_COLOR;
        }
        // Set it as a material mapping.
        if (mapping != 0) {
            // For example, u_material_ambient_color gives (4 << 24) | 5 = 0x04000005.
            mapping = setInfo(mapping, 0); // For no value we just set zero
            mapping = setType(mapping, MATERIAL_MAPPING);
        }
        return mapping;
    }

    /**
     * Get the mapping name, for predefined mappings and known custom mappings.
     * @param mapping The mapping to get the name for.
     * @return The string with the mapping name.
     */
    public static String getMappingName(int mapping) {
        String mappingName = null;
        // All three fields are decoded up front so every fallback text can show them.
        int type = getMappingType(mapping);
        int mappingValue = getMappingValue(mapping);
        int mappingInfo = getMappingInfo(mapping);
        // Every branch assigns mappingName, so the result is never null.
        switch (type) {
            case CUSTOM_MAPPING:
                {
                    // Custom names come from the native list. When a name is absent, a text with
                    // the raw fields is returned instead.
                    String name = _getCustomMappingName(mapping);
                    if (name != null) {
                        mappingName = name;
                    } else {
                        // Could not find the mapping name
                        mappingName = "Unknown custom mapping " + mapping + " (" + type
                                + "," + mappingValue + "," + mappingInfo + ")";

                    }
                }
                break;
            case GEOMETRY_MAPPING:
                switch (mappingValue) {
                    case U_V_MATRIX4:
                        mappingName = "View Matrix";
                        break;
                    case U_M_MATRIX4:
                        mappingName = "Model Matrix";
                        break;
                    case U_PV_MATRIX4:
                        mappingName = "ProjectionView Matrix";
                        break;
                    case U_P_MATRIX4:
                        mappingName = "Projection Matrix";
                        break;
                    case U_MVP_MATRIX4:
                        mappingName = "ModelViewProjection Matrix";
                        break;
                    case U_MV_MATRIX4:
                        mappingName = "ModelView Matrix";
                        break;
                    case U_IT_MV_MATRIX4:
                        mappingName = "Inverse Transpose ModelView Matrix";
                        break;
                    case U_I_MV_MATRIX4:
                        mappingName = "Inverse ModelView Matrix";
                        break;
                    case U_MVO_MATRIX4:
                        mappingName = "MVO Matrix";
                        break;
                    case U_EYE_POS3:
                        mappingName = "Eye Position";
                        break;
                    case U_NORMAL_MATRIX3:
                        mappingName = "Normal Matrix";
                        break;
                    case U_NBR_LIGHTS:
                        mappingName = "Number of active lights";
                        break;
                    default:
                        mappingName = "Unknown Geometry Mapping " + mapping + "("
                                + mappingValue + ")";
                        break;

                }
                break;
            case LIGHT_MAPPING:
                switch (mappingValue) {
                    case U_LIGHT_AMBIENT_COLOR:
                        // Light labels append the info field, which holds the light id.
                        mappingName = "Light Ambient Color " + mappingInfo;
                        break;
                    case U_LIGHT_ATTENUATION_FACTORS:
                        mappingName = "Light Attenuation Factors " + mappingInfo;
                        break;
                    case U_LIGHT_COMPUTE_DISTANCE_ATTENUATION:
                        mappingName = "Light Compute Distance Attenuation " + mappingInfo;
                        break;
                    case U_LIGHT_DIFFUSE_COLOR:
                        mappingName = "Light Diffuse Color " + mappingInfo;
                        break;
                    case U_LIGHT_DIRECTION:
                        mappingName = "Light Direction " + mappingInfo;
                        break;
                    case U_LIGHT_POSITION:
                        mappingName = "Light Position " + mappingInfo;
                        break;
                    case U_LIGHT_SPECULAR_COLOR:
                        mappingName = "Light Specular Color " + mappingInfo;
                        break;
                    case U_LIGHT_SPOT_CUTOFF_ANGLE:
                        mappingName = "Light Spot Cutoff Angle " + mappingInfo;
                        break;
                    case U_LIGHT_SPOT_EXPONENT:
                        mappingName = "Light Spot Exponent " + mappingInfo;
                        break;

                    default:
                        mappingName = "Unknown Light Mapping " + mapping + "("
                                + mappingValue + ", " + mappingInfo + ")";

                        break;
                }
                break;
            case MATERIAL_MAPPING:
                switch (mappingValue) {
                    case U_MATERIAL_DIFFUSE_COLOR:
                        mappingName = "Material Diffuse Color";
                        break;
                    case U_MATERIAL_EMISSIVE_COLOR:
                        mappingName = "Material Emissive Color";
                        break;
                    case U_MATERIAL_SPECULAR_COLOR:
                        mappingName = "Material Specular Color";
                        break;
                    case U_MATERIAL_SPECULAR_EXPONENT:
                        mappingName = "Material Specular Exponent";
                        break;
                    case U_MATERIAL_AMBIENT_COLOR:
                        mappingName = "Material Ambient Color";
                        break;
                    default:
                        mappingName = "Unknown Material Mapping " + mapping + "("
                                + mappingValue + ")";
                        break;
                }
                break;
            case GLOBAL_MAPPING:
                mappingName = "Global mapping " + mapping;
                break;
            default:
                mappingName = "Unknown mapping type " + mapping + " (" + type + ","
                        + mappingValue + "," + mappingInfo + ")";
        }

        return mappingName;
    }

    // Private methods
    private native static String _getCustomMappingName(int mapping);

    private native static int _getCustomMapping(String name);

    private native static int _addCustomMapping(String name);

    /**
     * Retrive which type of mapping is stored in the 32 bit int. A geometry mapping, light mapping,
     * etc. It corresponds to the 8 most significant bits. [31:24]
     *
     * @param mapping The mapping to retrieve the type from
     * @return The type of the mapping.
     */
    public static int getMappingType(int mapping) {
        // The mask is needed because >> keeps the sign: 0xFF000000 >> 24 is -1, and & 0xff turns
        // it into 255.
        return (mapping >> TYPE_SHIFT_BITS) & 0xff;
    }

    /**
     * Retrieve from a 32 bit int the mapping information, for example the light number.
     * Corresponds to the next 8 most significant bits. [23:16]
     *
     * @param mapping The mapping to retrieve the info from.
     * @return The info field from the 32bit int.
     */
    public static int getMappingInfo(int mapping) {
        // For example, 0x02010004 >> 16 is 0x0201, and masking leaves 1, the light id.
        return (mapping >> INFO_SHIFT_BITS) & 0xff;
    }

    /**
     * Retrieve from a 32 bit int the mapping value, which correspond to the 16 least significant
     * bits of the int. [15:0]
     *
     * @param mapping The mapping to retrieve the value from.
     * @return The value for this 32bit int.
     */
    public static int getMappingValue(int mapping) {
        // Only the low 16 bits are kept, so 0x02010004 gives 4.
        return mapping & VALUE_MASK;
    }

    /**
     * Add the info bit to the 32 bit integer.
     * @param mapping The mapping to add the info to
     * @param info The info itself
     * @return The mapping with the info field set.
     */
    private static int setInfo(int mapping, int info) {
        int newValue = mapping;
        // Masking keeps info inside bits 23:16: 0x1FF becomes 0xFF instead of spilling into the
        // type byte.
        info &= 0xff;
        // OR only adds bits, so the field must still be zero. Setting info 1 and then 2 would
        // leave 3.
        newValue |= (info << INFO_SHIFT_BITS);
        return newValue;
    }

    /**
     * Add the type bit to the 32 bit integer.
     * @param mapping The mapping to add the type to
     * @param type The type itself
     * @return The mapping with the type field set.
     */
    private static int setType(int mapping, int type) {
        int newValue = mapping;
        // Same rule as setInfo. The value field is never masked here, so callers must keep it
        // below 0x10000.
        type &= 0xff;
        newValue |= (type << TYPE_SHIFT_BITS);
        return newValue;
    }
}
