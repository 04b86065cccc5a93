package app.ble.stack

/** A state of a state machine. */
interface StateLabel {
    fun label(): String
}

/** An event of a state machine. */
interface EventLabel

/** Runs on entering a state, or on an event. */
fun interface StateAction<C> {
    fun execute(context: C)
}

/** The action a machine ends with: none. */
open class FinalAction<C> : StateAction<C> {
    override fun execute(context: C) {}
}

/** An event with no transition from the current state. */
class StackViolationException(message: String) : RuntimeException(message)

/**
 * One transition, on(event).to(state), with the transitions that leave that state.
 */
class Transition internal constructor(internal val event: EventLabel) {
    internal var target: StateLabel? = null
    internal val children = mutableListOf<Transition>()

    fun to(state: StateLabel) = apply { target = state }
    fun end(state: StateLabel) = to(state)

    fun withTransitions(vararg next: Transition) = apply { children.addAll(next) }
    fun next(vararg next: Transition) = withTransitions(*next)
    fun andThen(vararg next: Transition) = withTransitions(*next)
    fun then(vararg next: Transition) = withTransitions(*next)
    fun or(vararg next: Transition) = withTransitions(*next)
    fun join(vararg next: Transition) = withTransitions(*next)
    fun select() = this
    fun build() = this
}

/** The initial state and the transitions that leave it. */
class ChainBuilder internal constructor(private val initial: StateLabel) {
    private val roots = mutableListOf<Transition>()

    fun withTransitions(vararg next: Transition) = apply { roots.addAll(next) }
    fun transitions(vararg next: Transition) = withTransitions(*next)
    fun next(vararg next: Transition) = withTransitions(*next)
    fun then(vararg next: Transition) = withTransitions(*next)
    fun to(vararg next: Transition) = withTransitions(*next)

    fun <C : SessionState> build(action: FinalAction<C>) = StateChain<C>(initial, roots)
    fun <C : SessionState> withAction(action: FinalAction<C>) = build(action)
    fun <C : SessionState> withActions(action: FinalAction<C>) = build(action)
    fun <C : SessionState> finish(action: FinalAction<C>) = build(action)
    fun <C : SessionState> end(action: FinalAction<C>) = build(action)
}

object StateMachineBuilder {
    fun from(initial: StateLabel) = ChainBuilder(initial)
    fun start(initial: StateLabel) = from(initial)
    fun initial(initial: StateLabel) = from(initial)
    fun create(initial: StateLabel) = from(initial)
    fun on(event: EventLabel) = Transition(event)
}

typealias FlowBuilder = StateMachineBuilder
typealias StateMachine<C> = StateChain<C>

/**
 * A state machine over the context C, which holds the current state. Nested transitions leave
 * the state they are declared under, merged per state. An event runs its handler first, then
 * moves to the target state and runs that state's entry action.
 */
class StateChain<C : SessionState> internal constructor(private val initial: StateLabel, roots: List<Transition>) {
    private val transitions = HashMap<StateLabel, MutableMap<EventLabel, StateLabel>>()
    private val entryActions = HashMap<StateLabel, StateAction<C>>()
    private val eventActions = HashMap<EventLabel, StateAction<C>>()

    init {
        register(initial, roots)
    }

    private fun register(from: StateLabel, list: List<Transition>) {
        for (t in list) {
            val to = t.target ?: continue
            transitions.getOrPut(from) { HashMap() }[t.event] = to
            register(to, t.children)
        }
    }

    fun onState(state: StateLabel, action: StateAction<C>) = apply { entryActions[state] = action }
    fun state(state: StateLabel, action: StateAction<C>) = onState(state, action)
    fun entry(state: StateLabel, action: StateAction<C>) = onState(state, action)
    fun onPhase(state: StateLabel, action: StateAction<C>) = onState(state, action)
    fun onEvent(event: EventLabel, action: StateAction<C>) = apply { eventActions[event] = action }

    /** Binds the context, putting it in the initial state when it has none. */
    fun start(context: C?) = apply {
        context!!.chain = this
        if (context.stateLabel == null) context.stateLabel = initial
    }

    fun build(context: C?) = start(context)

    /** Binds the context; with reset true it goes back to the initial state. */
    fun activate(reset: Boolean, context: C?) = start(context).also { if (reset) context!!.stateLabel = initial }
    fun update(reset: Boolean, context: C?) = activate(reset, context)

    /** Throws StackViolationException when the current state has no transition on the event. */
    fun fire(event: EventLabel, context: C?) {
        start(context)
        dispatch(event, context!!, true)
    }

    fun process(event: EventLabel, context: C?) = fire(event, context)
    fun bindEvent(event: EventLabel, context: C?) = fire(event, context)

    /** Returns whether a handler or a transition took the event. */
    @Suppress("UNCHECKED_CAST")
    internal fun dispatch(event: EventLabel, context: SessionState, strict: Boolean): Boolean {
        val ctx = context as C
        val target = context.stateLabel?.let { transitions[it]?.get(event) }
        if (strict && target == null) throw StackViolationException("No transition on $event from ${context.stateLabel}")
        val handler = eventActions[event]
        handler?.execute(ctx)
        if (target != null) {
            context.stateLabel = target
            entryActions[target]?.execute(ctx)
        }
        return handler != null || target != null
    }
}

/**
 * Context of a state machine: the current state and the machine it is bound to.
 */
open class SessionState {
    internal var chain: StateChain<*>? = null
    var stateLabel: StateLabel? = null

    fun currentState() = stateLabel
    fun currentLabel() = stateLabel
    fun forceState(state: StateLabel) { stateLabel = state }
    fun setState(state: StateLabel) = forceState(state)

    /** Throws StackViolationException when the event has no transition. */
    fun fire(event: EventLabel) {
        chain!!.dispatch(event, this, true)
    }

    /** Never throws for an unknown event; returns whether it was taken. */
    fun handleEvent(event: EventLabel): Boolean = chain?.dispatch(event, this, false) ?: false
}
