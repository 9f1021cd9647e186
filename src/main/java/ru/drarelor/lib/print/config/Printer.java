/*
 * Holds one printer model entry: an id, a display name and the fully qualified class name of the
 * manager that drives it. Jackson builds it from the JSON keys Id, Name and PrinterManagerClass
 * through the annotated constructor and skips any other keys.
 */
package ru.drarelor.lib.print.config;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties( ignoreUnknown = true )

public class Printer
{

    @JsonProperty( "Id" )
    public String id;

    @JsonProperty( "Name" )
    public String name;

    @JsonProperty( "PrinterManagerClass" )
    public String printerManagerClass;

    @JsonCreator
    public Printer( @JsonProperty( "Id" ) String id, @JsonProperty( "Name" ) String name,
            @JsonProperty( "PrinterManagerClass" ) String printerManagerClass )
    {
        this.id = id;
        this.name = name;
        this.printerManagerClass = printerManagerClass;
    }
}
