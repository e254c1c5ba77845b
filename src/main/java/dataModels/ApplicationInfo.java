package dataModels;

import lombok.Data;

/**
 * @brief Application information of the Process Engine.
 */
@Data
public class ApplicationInfo {
    private String name;
    private String version;
}
