package kmi.smarts.lib;

import java.util.Vector;

/**
 * This class maps physical channel data to virtual channel data.
 * <p>Physical to virtual channel mapping is determined by SPS and channel
 *    number.
 */
public class VirtualChannelMapper
{

    /**
     * Highest virtual channel number.
     */
    public static final int MAX_VIRT_CH = 48;

    private boolean _enabled = true;

    /**
     * Indexed by physical channel number, not virtual, so physical channels 0 to MAX_VIRT_CH are
     * accepted. Each slot stays null until its first rule and keeps rules in insertion order.
     */
    private Vector _ruleVectors[] = new Vector[MAX_VIRT_CH+1];

    /**
     * Set the channel mapping rule.
     *
     * @param physChannelNum  the STDR physical channel number
     * @param sps  this physical channel's data rate
     * @param virtChannelNum  the virtual channel number this physical
     *                        channel should be mapped to
     * @param description  the description for the sensor(s)
     */
    public void addRule(int physChannelNum, int sps, int virtChannelNum,
            String description)
    {
        // Only the physical channel is range-checked; virtChannelNum and sps are stored as given.
        if ( (physChannelNum >= 0) && (physChannelNum < _ruleVectors.length) )
        {
            Rule rule = new Rule(physChannelNum, sps, virtChannelNum,
                                 description);
            if ( _ruleVectors[physChannelNum] == null )
            {
                _ruleVectors[physChannelNum] = new Vector(8);
                _ruleVectors[physChannelNum].addElement(rule);
            }
            else
            {
                // Physical channel numbers repeat.
                // Last rule in the vector is the active one, but if the
                // SPS is different in a new rule, then it may be a
                // change of config, thus only one rule should be given
                // for this SPS for each channel.
                Vector v = _ruleVectors[physChannelNum];
                // Scanning from the end removes at most one earlier rule with the same channel and
                // SPS, so each (channel, SPS) pair keeps a single entry while rules for other SPS
                // values stay.
                for ( int i = v.size() - 1; i >= 0; i-- )
                {
                    if ( ((Rule)v.elementAt(i)).isPhysicalMatch(rule) )
                    {
                        v.removeElementAt(i);
                        break;
                    }
                }
                // New rules go at the end, so every backwards scan in this class finds the newest
                // rule first.
                v.addElement(rule);
            }
        }
        else
        {
            // Error is unchecked, so callers need not declare it, but an out-of-range channel
            // still aborts the caller.
            throw new Error(
                    "VirtualChannelMapper.addRule - Physical channel "
                            +"out of range.");
        }
    } // addRule()

    /**
     * Get virtual channel for a physical one with specified sps.
     * @param physChannelNum  the STDR physical channel number
     * @param sps  this physical channel's data rate
     * @return virtual channel number or -1 for not found
     */
    public int getVirtualChannel(int physChannelNum, int sps )
    {
        // When disabled, the physical number is returned unchanged before the range check, so an
        // out-of-range channel is passed through instead of raising an Error.
        if ( !_enabled )
        {
            return physChannelNum;
        }

        if ( (physChannelNum >= 0) && (physChannelNum < _ruleVectors.length) )
        {
            Vector v = _ruleVectors[physChannelNum];
            if ( v == null )
            {
                // No rule was ever added for this physical channel.
                return -1;
            }
            else
            {
                // Last to first, to get only the last one in multi-
                // rule situations.
                for ( int i = v.size() - 1; i >= 0; i-- )
                {
                    Rule r = (Rule)v.elementAt(i);
                    if ( r.isPhysicalMatch(physChannelNum, sps) )
                    {
                        return r.getVirtualChannel();
                    }
                }
                // Rules exist for this channel, but none for this SPS.
                return -1;
            }
        }
        else
        {
            throw new Error(
                    "VirtualChannelMapper.getVirtualChannel - Physical"
                            +" channel out of range.");
        }
    } // getVirtualChannel()

    /**
     * Get SPS equivalent of a virtual channel.
     *
     * @param virtChannelNum  the channel in question
     * @return the SPS for this channel, or -1 for not found
     */
    public int getSPS(int virtChannelNum)
    {
        // Ignores _enabled. Physical channels are scanned from low to high, so if two physical
        // channels map to the same virtual channel, the lower-numbered one wins; within a channel
        // the newest rule wins.
        for ( int i = 0; i < _ruleVectors.length; i++ )
        {
            Vector v = _ruleVectors[i];
            if ( v != null )
            // Last to first, to get only the last one in multi-
            // rule situations.
            {
                for ( int j = v.size() - 1; j >= 0; j-- )
                {
                    Rule r = (Rule)v.elementAt(j);
                    if ( r.getVirtualChannel() == virtChannelNum )
                    {
                        return r.getSPS();
                    }
                }
            }
        }
        return -1;
    } // getSPS()

    /**
     * Get physical channel equivalent of a virtual channel.
     * @param virtChannelNum  the channel in question
     * @return the physical channel number, or -1 for not found
     */
    public int getPhysicalChannel(int virtChannelNum)
    {
        // Same search order as getSPS: lowest physical channel first, then its newest rule.
        for ( int i = 0; i < _ruleVectors.length; i++ )
        {
            Vector v = _ruleVectors[i];
            if ( v != null )
            // Last to first, to get only the last one in multi-
            // rule situations.
            {
                for ( int j = v.size() - 1; j >= 0; j-- )
                {
                    Rule r = (Rule)v.elementAt(j);
                    if ( r.getVirtualChannel() == virtChannelNum )
                    {
                        return r.getPhysicalChannel();
                    }
                }
            }
        }
        return -1;
    } // getPhysicalChannel()

    /**
     * Gets the description of sensor.
     * @param virtChannelNum  the virtual channel number
     * @return the description
     */
    public String getDescription(int virtChannelNum)
    {
        // Same search order as getSPS. Returns "Unknown" rather than null when no rule maps to
        // this virtual channel.
        for ( int i = 0; i < _ruleVectors.length; i++ )
        {
            Vector v = _ruleVectors[i];
            if ( v != null )
            // Last to first, to get only the last one in multi-
            // rule situations.
            {
                for ( int j = v.size() - 1; j >= 0; j-- )
                {
                    Rule r = (Rule)v.elementAt(j);
                    if ( r.getVirtualChannel() == virtChannelNum )
                    {
                        return r.getDescription();
                    }
                }
            }
        }
        return "Unknown";
    } // getDescription()

    /**
     * Whether to use mapping.  Default: true
     */
    public void setEnabled(boolean enabled)
    {
        // Only getVirtualChannel reads this flag; the reverse lookups still use the rules.
        _enabled = enabled;
    }

    /**
     * Mapping rule.
     *
     */
    private class Rule
    {

        private int _physicalChannel;
        private int _sps;
        private int _virtualChannel;
        private String _description;

        /**
         * Constructor.
         *
         * @param physicalChannel  the STDR physical channel number
         * @param sps  this physical channel's data rate
         * @param virtualChannel  the virtual channel number this physical
         *                        channel should be mapped to
         * @param description  the description for the sensor(s)
         */
        public Rule(int physicalChannel, int sps, int virtualChannel,
                String description)
        {
            _physicalChannel = physicalChannel;
            _sps = sps;
            _virtualChannel = virtualChannel;
            _description = description;
        }

        /**
         * Get physical channel.
         */
        public int getPhysicalChannel()
        {
            return _physicalChannel;
        }

        /**
         * Get SPS.
         */
        public int getSPS()
        {
            return _sps;
        }

        /**
         * Get virtual channel.
         */
        public int getVirtualChannel()
        {
            return _virtualChannel;
        }

        /**
         * Get description of channel.
         */
        public String getDescription()
        {
            return _description;
        }

        /**
         * Does a physical channel and sps match?
         * @param physicalChannel the physical channel number
         * @param sps the SPS for this channel
         * @return true if this is the correct rule for the channel and sps
         */
        public boolean isPhysicalMatch(int physicalChannel, int sps)
        {
            if ( sps == _sps
                    && physicalChannel == _physicalChannel)
            {
                return true;
            }
            return false;
        }

        /**
         * Does a physical channel and sps match another rule?
         * Used when replacing rules.
         * @param otherRule  the thing to compare.
         * @return true if this is the correct rule for the channel and sps
         */
        public boolean isPhysicalMatch(Rule otherRule)
        {
            // Compares only channel and SPS, ignoring virtual channel and description, so
            // re-adding a pair with a new target replaces the old rule.
            if ( otherRule.getSPS() == _sps
                    && otherRule.getPhysicalChannel() == _physicalChannel)
            {
                return true;
            }
            return false;
        }

    } // class Rule

} // class VirtualChannelMapper
