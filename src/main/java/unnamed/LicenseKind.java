package unnamed;

public enum LicenseKind {


// a trial license
trial,
// a paying license
paid,

none

}
