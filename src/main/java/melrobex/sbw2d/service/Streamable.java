/*
 * Contract for objects written to and read from a DataStream in static and dynamic parts;
 * newInstance gives a fresh object to read into.
 */
package melrobex.sbw2d.service;

import java.io.IOException;

public interface Streamable {
	public void postStatic(DataStream stream) throws IOException;

	public void postDynamic(DataStream stream) throws IOException;

	public void getStatic(DataStream stream) throws IOException;

	public void getDynamic(DataStream stream) throws IOException;

	public Streamable newInstance();
}
