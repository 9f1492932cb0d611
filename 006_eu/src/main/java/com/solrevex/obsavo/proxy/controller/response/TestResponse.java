package com.solrevex.obsavo.proxy.controller.response;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The answer to the server test call; reaching the server (under the caller's identity) is the test.
 */
@Data
@NoArgsConstructor
public class TestResponse {
}
