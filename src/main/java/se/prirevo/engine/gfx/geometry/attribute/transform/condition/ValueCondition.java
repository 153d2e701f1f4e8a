/*
 * Triggers only when the event value equals one of its strings; each equal entry triggers once,
 * and a null value never matches.
 */
package se.prirevo.engine.gfx.geometry.attribute.transform.condition;

public class ValueCondition extends EventCondition<String[]>
{
	public ValueCondition(SwitchEventType eventType, String[] value)
	{
		super(eventType, value);
	}

	@Override
	public void trigger(Object eventValue)
	{
		final String str = (String) eventValue;
		
		for(final String candidate: value)
		{
			if(candidate.equals(str))
			{
				super.trigger(eventValue);
			}
		}
	}
}
