package dataModels.iam;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * @brief Identity a request is executed as; its token is sent as Bearer token.
 */
@AllArgsConstructor
@NoArgsConstructor
@Data @Builder
public class Identity {
    private String token;
    private String userId;
}
