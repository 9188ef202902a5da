package unnamed;

public final class LicenseKind {


private LicenseKind() {}

// a trial license
public final static int trial = 1;
// a paying license
public final static int paid = 2;

public final static int none = 3;

}
