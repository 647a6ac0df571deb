// Stand-in for the Epson ePOS2 SDK class of this name (no registry serves the SDK). The stand-in
// Discovery has nothing to filter, so it carries no options.
package com.epson.epos2.discovery;

public class FilterOption {
}
