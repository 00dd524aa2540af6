package kmi.seismic;

/*-------------------------------------------------------------------------*//**

A source of test samples, one integer sample per call, for the test data
modules (SampleGenerator, PowerCycleTestFE).  A generator that has run out of
data, or was stopped, is no longer ready.

*//*=========================================================================*/
public interface WaveFormGenerator
{
	/** @return the constant offset added to every sample */
	public double getBias();

	/** @return samples per second the wave is generated for */
	public int getSPS();

	/** @return false once the generator has run out of data or was stopped */
	public boolean isReady();

	/** Start over from the first sample and be ready again. */
	public void reset();

	/** Stop generating; isReady() is false from now on. */
	public void stop();

	/** @return the next sample */
	public int nextSample();

	/** @return number of samples generated so far */
	public long nGenerated();
}
