/**
 * Empty class with no members; other code names it only as a service target.
 */
public class ImapIdleService {}
