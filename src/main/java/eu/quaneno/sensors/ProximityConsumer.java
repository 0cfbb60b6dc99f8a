/*
 * A callback pair that receives close and far proximity readings.
 */
package eu.quaneno.sensors;

public interface ProximityConsumer {

	void onProximityClose();

	void onProximityFar();

}
