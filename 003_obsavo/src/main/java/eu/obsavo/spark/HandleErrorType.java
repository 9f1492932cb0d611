/*
 * Parses a free-form setting into one of two error-handling modes, and falls back to FAST_FAIL for
 * null, blank or unmatched input. fromString tries the exact constant name first, then the display
 * label without regard to case, and getHandleErrorList exposes the accepted constant names.
 */
package eu.obsavo.spark;

import java.util.Arrays;
import java.util.Optional;

public enum HandleErrorType {
  FAST_FAIL("Fast fail"),
  IGNORE_ERROR("Ignore the error");

  private final String errorType;

  HandleErrorType(String errorType) {
    this.errorType = errorType;
  }

  public String getErrorType() {
    return errorType;
  }

  /**
   * For example, "IGNORE_ERROR" matches by name, "ignore the error" matches by label, and "ignore"
   * matches neither and yields FAST_FAIL.
   */
  public static HandleErrorType fromString(String input) {
    return Optional.ofNullable(input)
        .filter(i -> !i.isBlank())
        .flatMap(HandleErrorType::matchEnum)
        .orElse(HandleErrorType.FAST_FAIL);
  }

  private static Optional<HandleErrorType> matchEnum(String input) {
    return Optional.ofNullable(tryMatchEnumName(input))
        .or(() -> Optional.ofNullable(tryMatchEnumValue(input)));
  }

  /**
   * valueOf is case-sensitive and throws on an unknown name; that case becomes null here so
   * matchEnum can fall through to the label match.
   */
  public static HandleErrorType tryMatchEnumName(String input) {
    try {
      return HandleErrorType.valueOf(input);

    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  private static HandleErrorType tryMatchEnumValue(String input) {
    return Arrays.stream(values())
        .filter(v -> v.errorType.equalsIgnoreCase(input))
        .findFirst()
        .orElse(null);
  }

  /**
   * Returns constant names, not labels, in declaration order.
   */
  public static String[] getHandleErrorList() {
    return Arrays.stream(HandleErrorType.values())
        .map(Enum::name)
        .toArray(String[]::new);
  }
}
