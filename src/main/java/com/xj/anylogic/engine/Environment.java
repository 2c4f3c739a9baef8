package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.support.ClosableIterator;
import com.xj.anylogic.engine.internal.support.EngineHelpers;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.internal.support.OwnerRestorable;
import com.xj.anylogic.engine.internal.support.TrackedArrayList;

import java.io.IOException;
import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.ListIterator;

/**
 * Base class for all environments.<br><br>
 * The Environment is a space in which agents reside, move and are connected to each other.
 * @param <T> type of agents living in this environment
 */
public abstract class Environment<T extends Agent> implements OwnerRestorable, Serializable {
    
    private static final long serialVersionUID = 7254221147553231706L;
    
    /**
     * Space type: continuous plane.
     */
    public static final int SPACE_CONTINUOUS_2D = 0;
    /** Space type: square grid*/
    public static final int SPACE_DISCRETE_2D = 1;
    /** Time type: discrete time (time is represented only as integers) */
    public static final int TIME_DISCRETE = 1;
    /** Time type: continuous time (time is represented as double)*/
    public static final int TIME_CONTINUOUS = 0;
    /** Network: may built on run-time by user call */
    public static final int NETWORK_USER_DEFINED = 0;
    /** Network: topology of a random graph G(N,p) */
    public static final int NETWORK_RANDOM = 1;
    /** Network: connect every agent to all neighbors within the given connection range */
    public static final int NETWORK_ALL_IN_RANGE = 2;
    /** Network: topology of a lattice ring */
    public static final int NETWORK_RING_LATTICE = 3;
    /** Network: Watts-Strogatz random small-world topology */
    public static final int NETWORK_SMALL_WORLD = 4;
    /** Network: Barabasi-Albert scale-free network */
    public static final int NETWORK_SCALE_FREE = 5;
    /** Layout: agents may be placed on user request by user code */
    public static final int LAYOUT_USER_DEFINED = 0;
    /** Layout: put agents in random positions */
    public static final int LAYOUT_RANDOM = 1;
    /** Layout: arrange agents in grid (aka square lattice), rectangular lattice ("with larger space between lines")*/
    public static final int LAYOUT_ARRANGED = 2;
    /** Layout: arrange agents in ring*/
    public static final int LAYOUT_RING = 3;
    /** Layout: spring mass algorithm (approx. layout for large number of agents) */
    public static final int LAYOUT_SPRING_MASS = 4;
    
    /**
     * Not serialized; restoreOwner sets it again after reading. The owner is used for random
     * draws, error reports and network preparation.
     */
    transient ActiveObject owner;
    /**
     * Storage holds either single agents or whole replicated collections, and AgentCollection
     * presents them as one sequence.
     */
    AgentCollection<T> agents = new AgentCollection<T>();
    /**
     * 1 when steps are on and 0 when off; no other value is ever written.
     */
    private int stepsEnabled = 0;
    private StepEvent stepTimeout;
    private double stepInterval = 1.0;
    double width = 500;
    double height = 500;
    int networkType = NETWORK_USER_DEFINED;
    int layoutType = LAYOUT_USER_DEFINED;
    private double connectionsPerAgent = 2;
    private int scaleFreeM = 10;
    private double neighborLinkProbability = 0.95;

    
    int stepCounter = 0;

    /**
     * Do not call directly.
     */
    public Environment(ActiveObject owner) {
        this.owner = owner;
    }

    /**
     * Destroys the step event, if any.
     */
    public void onDestroy() {
        if (stepTimeout != null) stepTimeout.onDestroy();
    }

    /**
     * A replicated agent is represented by its collection, added only once however many of its
     * members join. A non-replicated agent is stored itself.
     */
    void addAgent(T agent) {
        if (agent.isReplicated()) {
            ActiveObjectCollection collection = agent.getReplicatedCollection();
            if (!agents.containsInStorage(collection))
                agents.addToStorage(collection);
        }
        else {
            agents.addToStorage(agent);
        }
    }

    /**
     * A replicated collection stays in storage while it still has members, so those members remain
     * visible through this environment.
     */
    void removeAgent(T agent) {
        if (agent.isReplicated()) {
            ActiveObjectCollection collection = agent.getReplicatedCollection();
            if (collection.isEmpty())
                agents.removeFromStorage(collection);
        }
        else
            agents.removeFromStorage(agent);
    }

    /**
     * Called by Agent.setEnvironment; subclasses override initAgent to also place the agent.
     */
    final void registerAgent(Agent agent) {
        initAgent(agent);
    }

    void initAgent(Agent agent) {
        addAgent((T) agent);
    }

    /**
     * Called by Agent.onDestroy.
     */
    final void unregisterAgent(Agent agent) {
        removeAgent((T) agent);
    }

    /**
     * Detaches all agents from this environment and empties it; used when the space is set up anew.
     */
    final void clearAgents() {
        for (T agent : agents) {
            agent.environment = null;
        }
        agents = new AgentCollection<T>();
    }

    public AgentCollection<T> getAgentCollection() {
        return agents;
    }

    /**
     * Returns the number of agents in this environment.
     * @return number of agents in this environment.
     */
    public int size() {
        return agents.size();
    }

    /**
     * Returns a randomly chosen agent from this environment.<br><br>
     * Selection is made according to
     * {@link ActiveObject#uniform_discr(int)}
     * @return the randomly chosen agent, if the environment is not empty,
     *  <code>null</code> otherwise.
     */
    public T getRandomAgent() {
        if (agents.isEmpty()) {
            return null;
        }

        // Draws an index from 0 to size-1, the last valid position; for example, 10 agents give
        // 0..9.
        int r = owner.uniform_discr(agents.size() - 1);
        return agents.get(r);
    }

    /**
     * Stops calling of OnStep() method in agents living in this environment.
     * <p>
     * This method allows to disable calls for now, can he undone by using {@link #enableSteps(double)}.
     *
     * @see #enableSteps(double)
     * */
    public void disableSteps() {
        stepsEnabled = 0;
        // The event object is kept, so a later enableSteps reuses it through reset instead of
        // creating another.
        if(stepTimeout!=null) stepTimeout.onDestroy();
    }

    /**
     * Set up calling of OnStep() method in agents living in this environment.
     * Step in this case has the same meaning as agent action. Default step is 1.
     *
     * @param stepInterval step, positive number
     */
    public void enableSteps(double stepInterval) {
        stepsEnabled = 1;
        this.stepInterval = stepInterval;
        // The first call creates the event; later calls reuse it after a reset.
        if (stepTimeout == null)
            stepTimeout = new StepEvent();
        else
            stepTimeout.reset();

        // A zero delay runs the first step at the current time, and each step then schedules the
        // next one after stepInterval.
        stepTimeout.restart(0);

    }

    /**
     * This method provides an indication, whether callbacks onBeforeStep() and onStep()
     * methods will be called for agents of this environment.
     *
     * @return true, if step() methods will be called, false otherwise.
     * @see #enableSteps(double)
     */
    public boolean areStepsEnabled() {
        return stepsEnabled == 1;
    }

    /**
     * Invoked before any agent's step is executed.
     * You may override this method.
     *
     */
    public void onBeforeStep() {
    }

    /**
     * Invoked after all agent steps have been executed.
     * You may override this method.
     *
     */
    public void onAfterStep() {
    }

    /**
     * Returns one of the constants representing the type of underlying space.<br><br>
     * Possible constants: <code>SPACE_CONTINUOUS_2D, SPACE_DISCRETE_2D</code>
     * @return the code of the underlying space.
     */
    @Deprecated
    public abstract int getSpaceType();

    /**
     * Returns the width (in model units) of the underlying space.
     * @return the width of the underlying space.
     */
    public double getWidth() {
        return width;
    }

    /**
     * Returns the height (in model units) of the underlying space.
     * @return the height of the underlying space.
     */
    public double getHeight() {
        return height;
    }

    /**
     * Delivers a message to all agent's living in this environment.
     *
     * @param message the message to deliver.
     * @see Agent#handleMessage
     */
    public void deliverToAll(Object message) {
        for (Agent agent : agents) {
            agent.handleMessage(message, null);
        }
    }

    /**
     * Delivers a given message to a randomly chosen agent from this environment.
     * Selection is made according to
     * {@link ActiveObject#uniform_discr(int)}
     * @param message the message to deliver.
     * @see Agent#handleMessage
     */
    public void deliverToRandom(Object message) {
        Agent agent = getRandomAgent();
        if (agent != null) {
            agent.handleMessage(message, null);
        }
    }

    @Override
    public void restoreOwner(Object owner) {
        // Owners that are not ActiveObject are ignored and the current owner stays in place. The
        // step event is pointed at the same owner.
        if (owner instanceof ActiveObject) {
            this.owner = (ActiveObject)owner;
            if (stepTimeout != null)
                stepTimeout.restoreOwner(this.owner);
        }
    }

    private void readObject(java.io.ObjectInputStream stream)
            throws IOException, ClassNotFoundException {
        // restore environment reference in Agent
        stream.defaultReadObject();
        // Agents can be walked here because defaultReadObject has already restored the storage.
        for (Agent agent : agents) {
            agent.environment = this;
        }
    }

    /**
     * Sets network type to user defined.
     * After calling this method no automatic connectivity will be applied.
     */
    public void setNetworkUserDefined() {
        networkType = NETWORK_USER_DEFINED;
    }

    /**
     * Sets network type to random graph G(N,p).
     * <p>
     * That is, every agent is connected to any other agent with probability p.
     * @param connectionsPerAgent is an average number of connections per agent.
     */
    public void setNetworkRandom(double connectionsPerAgent) {
        // Zero is accepted and gives a link probability of 0 in applyNetwork.
        if ( connectionsPerAgent < 0)
            throw new RuntimeException(Messages.NEGATIVE_CONNECTIONS_PER_AGENT);
        this.networkType = NETWORK_RANDOM;
        this.connectionsPerAgent = connectionsPerAgent;
    }

    /**
     * Sets network type to arrangement of agents on lattice ring.
     * <p>
     * Each agent is connected to its nearest neighbors on both sides.
     * @param connectionsPerAgent is the number of nearest neighbors to which the
     * each agent will be connected by both sides.
     */
    public void setNetworkRingLattice(int connectionsPerAgent) {
        if ( connectionsPerAgent < 0)
            throw new RuntimeException(Messages.NEGATIVE_CONNECTIONS_PER_AGENT);
        this.networkType = NETWORK_RING_LATTICE;
        this.connectionsPerAgent = connectionsPerAgent;
    }

    /**
     * Sets network type to small-world random topology.
     * <p>
     * First, it connects topology to lattice ring with given parameter,
     * keeping each neighbor link with the given probability; then it adds
     * random links.
     * @param connectionsPerAgent is the number of nearest neighbors to which the
     * each agent will be connected by both sides.
     * @param neighborLinkProbability probability of connecting to a neighbor
     */
    public void setNetworkSmallWorld(int connectionsPerAgent, double neighborLinkProbability) {
        if (connectionsPerAgent < 0)
            throw new RuntimeException(Messages.NEGATIVE_CONNECTIONS_PER_AGENT);
        if (neighborLinkProbability < 0)
            throw new RuntimeException(Messages.NEGATIVE_NEIGHBOR_LINK_PROBABILITY);
        this.networkType = NETWORK_SMALL_WORLD;
        this.connectionsPerAgent = connectionsPerAgent;
        this.neighborLinkProbability = neighborLinkProbability;
    }

    /**
     * Sets network type to Barabasi-Albert random scale-free topology.
     * <p>
     * New agents attach preferentially to agents that are already well connected.
     * @param m number of initial connections to other nodes from each new-arrived agent.
     */
    public void setNetworkScaleFree(int m) {
        if (m < 0)
            throw new RuntimeException(Messages.NEGATIVE_SCALE_FREE_M);
        this.networkType = NETWORK_SCALE_FREE;
        this.scaleFreeM = m;
    }

    /**
     * Get network type.
     * @return the network type is used now in model environment.
     */
    public int getNetworkType() {
        return networkType;
    }

    /**
     * Gets connections per agent.
     * @return connections per agent value.
     */
    public double getConnectionsPerAgent() {
        return connectionsPerAgent;
    }

    /**
     * Gets probability of neighbor links in small world networks.
     * @return neighbor link probability value for small world connectivity
     */
    public double getNeighborLinkProbability() {
        return neighborLinkProbability;
    }

    /**
     * Gets number of initial connections for scale free networks.
     * @return M parameter value for scale free network
     */
    public int getScaleFreeM() {
        return scaleFreeM;
    }

    /**
     * Applies connectivity in model space according to currently selected net
     * work type. Clears old agents connectivity. Does nothing for user-defined
     * networks.
     */
    public void applyNetwork() {
        // Every type except user-defined first clears all agents' links, so the new topology
        // replaces the old one.
        if (networkType == NETWORK_USER_DEFINED) return;
        for (T agent : agents) {
            agent.disconnectFromAll();
        }
        final int nAgent = size();
        // prepareNetwork runs even when there are too few agents to link.
        owner.prepareNetwork();
        // nothing to connect with fewer than two agents
        if (nAgent <= 1) return;

        switch (networkType) {
            case NETWORK_RANDOM:
                // Pair probability p = connectionsPerAgent / (N - 1); for example, 2 per agent
                // among 11 agents gives p = 0.2.
                connectRandomly(connectionsPerAgent / (nAgent - 1.));
                break;
            case NETWORK_ALL_IN_RANGE:
                connectInRange();
                break;
            case NETWORK_RING_LATTICE: {
                // K is capped at N-1, the most links one agent can have. Each agent makes k = K/2
                // forward links, so with an even K it ends with k forward and k backward links;
                // for example, N=5 and K=4 give k=2.
                int K = Math.min((int) connectionsPerAgent, nAgent - 1);
                int k = K / 2;
                int i = 0;
                // for each agent connect it to its k neighbors on both sides
                for (T a1 : agents) {
                    int i1 = i + k;
                    // if i1 is placed beyond the end of the list, we should
                    // connect agent in range of indexes j, 0 <= j <= k1
                    int k1 = -1;
                    // Wraps the forward window past the end of the list. For example, N=6, k=2 and
                    // i=5 give i1=7 and k1=1, so agent 5 links to indexes 0 and 1.
                    if (i1 >= nAgent)
                        k1 = i1 % nAgent;
                    int j = 0;
                    int kk = k;
                    for (T a2 : agents) {
                        if ((i < j && j <= i1) || j <= k1) {
                            a1.connect(a2);
                            --kk;
                            // Stops after k forward links, so the in-range part and the wrapped
                            // part together never exceed k.
                            if (kk == 0)
                                break;
                        }
                        ++j;
                    }
                    ++i;
                }
                // if K is odd, we saved 1 link for each agent out, so we have to add lig
                // to coordinate
                if ( K != k * 2 ) {
                    // we agreed to save last link to correspond the initial (odd) K number of links
                    Iterator<T> iter1 = agents.iterator();
                    // iter2 is moved k+1 places ahead, which pairs index t with index t+k+1 (mod
                    // N), the next neighbor beyond the even lattice. For example, N=6, K=3 and k=1
                    // give the pairs (0,2), (1,3), (2,4), (3,5), (4,0) and (5,1).
                    Iterator<T> iter2 = agents.iterator();
                    for (int j = 0; j <= k; j++)
                        iter2.next();
                    while (iter1.hasNext()) {
                        // Restarts iter2 from the first agent to wrap around the ring.
                        if (!iter2.hasNext())
                            iter2 = agents.iterator();
                        T agent1 = iter1.next();
                        T agent2 = iter2.next();
                        // The extra link is added only while both ends still have fewer than K
                        // links, so this pass never takes an agent above K.
                        if (agent1.getConnectionsNumber() < K
                                && agent2.getConnectionsNumber() < K) {
                            agent1.connect(agent2);
                        }
                    }
                }
                break;
            }
            case NETWORK_SMALL_WORLD: {
                int K = Math.min((int) connectionsPerAgent, nAgent - 1);
                int k = K / 2;
                int i = 0;
                // for each agent connect it to its k neighbors on both sides
                for (T a1 : agents) {
                    int i1 = i + k;
                    // if i1 is placed beyond the end of the list, we should
                    // connect agent in range of indexes j, 0 <= j <= k1
                    int k1 = -1;
                    if (i1 >= nAgent)
                        k1 = i1 % nAgent;
                    int j = 0;
                    int kk = k;
                    // each neighbor link is kept with the given probability
                    for (T a2 : agents) {
                        if ((i < j && j <= i1) || j <= k1) {
                            // Each lattice link is drawn separately. The window counter still
                            // counts skipped links, so at most k forward neighbors are considered.
                            if (owner.randomTrue(neighborLinkProbability))
                                a1.connect(a2);
                            --kk;
                            if (kk == 0)
                                break;
                        }
                        ++j;
                    }
                    ++i;
                }
                // if K is odd, we saved 1 link for each agent out, so we have to add lig
                // to coordinate
                if ( K != k * 2 ) {
                    // we agreed to save last link to correspond the initial (odd) K number of links
                    Iterator<T> iter1 = agents.iterator();
                    Iterator<T> iter2 = agents.iterator();
                    for (int j = 0; j <= k; j++)
                        iter2.next();
                    while (iter1.hasNext()) {
                        if (!iter2.hasNext())
                            iter2 = agents.iterator();
                        T agent1 = iter1.next();
                        T agent2 = iter2.next();
                        if (agent1.getConnectionsNumber() < K
                                && agent2.getConnectionsNumber() < K) {
                            if (owner.randomTrue(neighborLinkProbability))
                                agent1.connect(agent2);
                        }
                    }
                }
                // Random links make up for the expected lost lattice links, with probability (1 -
                // p) * connectionsPerAgent / (N - connectionsPerAgent - 1). For example, N=100, 4
                // per agent and p=0.9 give 0.4/95, about 0.0042. This uses connectionsPerAgent,
                // not the capped K.
                connectRandomly((1 - neighborLinkProbability) * connectionsPerAgent
                        / (nAgent - connectionsPerAgent - 1));
                break;
            }
            case NETWORK_SCALE_FREE: {
                // let m is a parameter of scale-free network model: number of links
                // from every new vertex to others
                int m = scaleFreeM;
                // L is the number of link ends made so far, which is twice the number of links,
                // and serves as the total weight for the preferential choice.
                int L = 0;
                int I = 0;
                // for each new node I make links, for all nodes i < I
                for (T agent1 : agents) {
                    // The first m agents make no links of their own here; they only become targets
                    // for later agents.
                    if (I >= m) {
                        // maxP is the weight of targets already linked to this agent. Subtracting
                        // it shrinks the draw range, because those targets are skipped in the
                        // walk.
                        int maxP = 0;
                        int J = 0;
                        // choose m other agents i and insert new link for them
                        for (int k = 0; k < m; k++) {
                            // for vertex i probability to get new link
                            double rand = owner.uniform(L - maxP);
                            // we should walk all agents and accumulate
                            // connection number of each to get value
                            int sum = 0;
                            int i = 0;
                            for (T agent2 : agents) {
                                // Only agents before agent1 in iteration order are candidates.
                                if (i >= I)
                                    break;
                                // Agents already linked to agent1 are skipped, so the same target
                                // is never picked twice for one agent.
                                if (!agent1.isConnectedTo(agent2)) {
                                    int nMax = agent2.getConnectionsNumber();
                                    sum += nMax;
                                    // Roulette pick: the walk stops at the first candidate whose
                                    // running link count reaches the draw, which favors
                                    // well-connected agents. If no sum reaches the draw, this
                                    // round makes no link.
                                    if (rand <= sum) {
                                        agent1.connect(agent2);
                                        J++;
                                        maxP += agent2.getConnectionsNumber();
                                        break;
                                    }
                                }
                                ++i;
                            }
                        }
                        // every J is doubled by second vertex of link itself
                        L += 2 * J;
                    }
                    ++I;
                }
                break;
            }
            default:
                // NETWORK_ALL_IN_RANGE is handled above, so any other unlisted value ends up here.
                owner.error(Messages.UNKNOWN_NETWORK_TYPE);
        }
    }

    /**
     * Tests every ordered pair of distinct agents, so each unordered pair gets two independent
     * draws with the given probability.
     */
    private void connectRandomly(double probability) {
        for (T a1 : agents) {
            // only the agents after a1 get a draw, so each pair is drawn for once
            boolean after = false;
            for (T a2 : agents) {
                if (after && owner.randomTrue(probability)) {
                    a1.connect(a2);
                }
                after |= a1 == a2;
            }
        }
    }

    /**
     * Connects all agents lying within the connection range of each other.
     */
    abstract void connectInRange();

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder(Messages.ENVIRONMENT_TITLE);
        String nl = EngineHelpers.lineSeparator;
        buffer.append(nl);

        appendDescription(buffer);
        buffer.append(Messages.NETWORK_LABEL)
                .append(describeNetwork()).append(nl);
        // Hook for subclasses to add type-specific lines before the agent count.
        appendExtraDescription(buffer);
        buffer.append(String.format(Messages.AGENT_COUNT_FORMAT, agents.size()));
        return buffer.toString();
    }

    void appendDescription(StringBuilder s) {
        s.append(Messages.STEPS_LABEL)
                .append((stepsEnabled == 0) ? Messages.STEPS_DISABLED : Messages.STEPS_ENABLED)
                .append(EngineHelpers.lineSeparator);
        s.append(Messages.SPACE_TYPE_LABEL)
                .append(formatSpaceType())
                .append(EngineHelpers.lineSeparator);
        s.append(Messages.WIDTH_LABEL)
                .append(Utilities.format(width))
                .append(EngineHelpers.lineSeparator);
        s.append(Messages.HEIGHT_LABEL)
                .append(Utilities.format(height))
                .append(EngineHelpers.lineSeparator);
    }

    void appendExtraDescription(StringBuilder s) {
    }

    public abstract String formatSpaceType();

    @Deprecated
    public static String spaceTypeToString(int type) {
        switch (type) {
            case SPACE_CONTINUOUS_2D:
                return Messages.SPACE_CONTINUOUS_2D_NAME;
            case SPACE_DISCRETE_2D:
                return Messages.SPACE_DISCRETE_2D_NAME;
        }

        return Messages.UNKNOWN_SPACE_TYPE;

    }

    public static String layoutTypeToString(int type) {
        switch (type) {
            case LAYOUT_USER_DEFINED:
                return Messages.LAYOUT_USER_DEFINED_NAME;
            case LAYOUT_RANDOM:
                return Messages.LAYOUT_RANDOM_NAME;
            case LAYOUT_ARRANGED:
                return Messages.LAYOUT_ARRANGED_NAME;
            case LAYOUT_RING:
                return Messages.LAYOUT_RING_NAME;
            case LAYOUT_SPRING_MASS:
                return Messages.LAYOUT_SPRING_MASS_NAME;
        }

        return Messages.UNKNOWN_LAYOUT_TYPE;

    }

    /**
     * Network types not listed here, including NETWORK_ALL_IN_RANGE, give the unknown name unless
     * a subclass overrides this method.
     */
    String describeNetwork() {
        switch (networkType) {
            case NETWORK_USER_DEFINED:
                return Messages.NETWORK_USER_DEFINED_NAME;
            case NETWORK_RANDOM:
                return String.format(Messages.NETWORK_RANDOM_FORMAT, Utilities.format(connectionsPerAgent));
            case NETWORK_RING_LATTICE:
                return String.format(Messages.NETWORK_RING_LATTICE_FORMAT, Utilities.format(connectionsPerAgent));
            case NETWORK_SMALL_WORLD:
                return String.format(Messages.NETWORK_SMALL_WORLD_FORMAT, Utilities.format(connectionsPerAgent), Utilities.format(neighborLinkProbability));
            case NETWORK_SCALE_FREE:
                return String.format(Messages.NETWORK_SCALE_FREE_FORMAT, Utilities.format(scaleFreeM));
        }
        return Messages.UNKNOWN_NETWORK_NAME;
    }

    /**
     * Reports an error through the owner when any agent is already present.
     */
    final void assertNoAgents() {
        if (agents.size() > 0)
            owner.error(Messages.AGENTS_ALREADY_PRESENT);
    }

    private void doStep() {
        // Two full passes: every agent's onBeforeStep finishes before any agent's onStep starts.
        onBeforeStep();
        ClosableIterator<T> iter = agents.closableIterator();
        try {
            while (iter.hasNext()) {
                Agent agent = iter.next();
                agent.onBeforeStep();
            }
        } finally {
            // Closed in finally so the iterator is released even if an agent callback throws.
            iter.close();
        }
        iter = agents.closableIterator();

        try {
            while (iter.hasNext()) {
                T agent = iter.next();
                agent.onStep();
            }
        } finally {
            iter.close();
        }
        onAfterStep();
    }

    private final class StepEvent extends EventTimeout {
        private static final long serialVersionUID = 6527659793915075829L;
        private Environment environment;

        StepEvent() {
            super(Environment.this.owner);
            this.environment = Environment.this;
        }

        @Override
        public final String getName() {
            return Messages.STEP_EVENT_NAME;
        }

        @Override
        public final void execute() {
            super.execute();

            try {
                environment.doStep();
            } finally {
                // Scheduled in finally so stepping continues every stepInterval even when a step
                // throws, as long as steps are still enabled.
                if (environment.stepsEnabled == 1)
                    scheduleIn(environment.stepInterval);
            }
        }
    }

    public static class AgentCollection<T extends Agent> extends AbstractCollection<T> implements Serializable {
        private static final long serialVersionUID = 1779211459350415826L;
        /**
         * Each entry is either an Agent or an ActiveObjectCollection of replicated agents.
         */
        private TrackedArrayList<Object> storage = new TrackedArrayList<Object>(1);

        @Override
        public int size() {
            // Recomputed on each call by walking storage, because the stored collections can
            // change size.
            int size = 0;
            for (Object o : storage) {
                if (o instanceof Agent) {
                    size++;
                } else {
                    ActiveObjectCollection coll = (ActiveObjectCollection)o;
                    size += coll.size();
                }
            }
            return size;
        }

        @Override
        public Iterator<T> iterator() {
            return new AgentIterator();
        }

        private ClosableIterator<T> closableIterator() {
            return new ClosableAgentIterator();
        }


        /**
         * The index runs over storage order, with collection members counted in place. Returns
         * null when the index is at or past the end.
         */
        public T get(int index) {
            int size = 0;
            for (Object o : storage) {
                if (o instanceof Agent) {
                    if (size == index)
                        return (T)o;
                    size++;
                } else {
                    int collSize = ((ActiveObjectCollection)o).size();
                    // For example, with storage [agent, collection of 3], index 2 gives element 1
                    // of the collection.
                    if (size + collSize > index)
                        return (T)((ActiveObjectCollection)o).get(index - size);
                    size += collSize;
                }
            }
            return null;
        }

        final void addToStorage(Object o) {
            storage.add(o);
        }

        final boolean removeFromStorage(Object o) {
            return storage.remove(o);
        }

        final boolean containsInStorage(Object o) {
            return storage.contains(o);
        }

        private class AgentIterator implements Iterator<T> {
            private AgentCollection collection = AgentCollection.this;
            ListIterator<?> storageIterator;
            Iterator<? extends T> nestedIterator;

            AgentIterator() {
                initStorageIterator();
                this.advance();
            }

            @Override
            public boolean hasNext() {
                prepare();
                if (nestedIterator != null)
                    return true;
                else
                    return storageIterator.hasNext();
            }

            @Override
            public T next() {
                prepare();
                T next = null;
                if (nestedIterator != null) {
                    next = nestedIterator.next();
                } else {
                    next = (T)storageIterator.next();
                }
                advance();
                return next;
            }

            @Override
            public void remove() {
                throw new RuntimeException(Messages.REMOVE_NOT_SUPPORTED);
            }

            /**
             * Afterwards the iterator is inside a nested collection that has more elements, just
             * before the next Agent entry, or exhausted. Empty collections are skipped.
             */
            protected final void advance() {
                if (nestedIterator != null) {
                    if (nestedIterator.hasNext())
                        return;
                    else
                        closeCollection();
                }

                while (storageIterator.hasNext()) {
                    Object next = storageIterator.next();
                    if (next instanceof Agent)
                    {
                        // Steps back so the following next() returns this agent.
                        storageIterator.previous();
                        return;
                    }
                    openCollection((ActiveObjectCollection<T>)next);
                    if (nestedIterator.hasNext())
                        return;
                    else
                        closeCollection();
                }
            }

            /**
             * The base iterator needs nothing here, since advance already leaves the nested
             * iterator with elements.
             */
            protected void prepare() {
                // nothing to do here
            }

            protected void initStorageIterator() {
                storageIterator = collection.storage.listIterator();
            }

            protected void openCollection(ActiveObjectCollection<? extends T> next) {
                nestedIterator = next.iterator();
            }

            protected void closeCollection() {
                nestedIterator = null;
            }


        }

        private final class ClosableAgentIterator extends AgentIterator implements ClosableIterator<T> {
            @Override
            protected final void prepare() {
                // A nested collection can run out before the next call. Advancing here keeps
                // hasNext and next from using an empty nested iterator.
                if (nestedIterator != null && !nestedIterator.hasNext())
                    advance();
            }

            @Override
            protected final void initStorageIterator() {
                // called from the super constructor, so the outer instance is used directly
                TrackedArrayList list = AgentCollection.this.storage;
                storageIterator = list.trackedListIterator(0);
            }

            @Override
            public final void close() {
                // Both the nested iterator and the storage iterator are closable here, and both
                // are closed.
                if (nestedIterator != null)
                    closeCollection();
                ((ClosableIterator)storageIterator).close();
            }

            @Override
            protected final void openCollection(ActiveObjectCollection<? extends T> next) {
                // closeCollection casts this iterator to ClosableIterator, so the closable
                // safeIterator is required.
                nestedIterator = next.safeIterator();
            }

            @Override
            protected final void closeCollection() {
                ((ClosableIterator<? extends T>)nestedIterator).close();
                nestedIterator = null;
            }
        }
    }
}
