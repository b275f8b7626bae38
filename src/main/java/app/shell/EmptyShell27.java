package app.shell;

/**
 * Declares no fields or methods; only the implicit public constructor exists.
 */
public class EmptyShell27 {
}
