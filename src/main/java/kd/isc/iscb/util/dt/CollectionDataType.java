/*
 * A DataType for collections that also reports the type of its elements.
 */
package kd.isc.iscb.util.dt;

public interface CollectionDataType extends DataType {

	DataType getElementType();
}
