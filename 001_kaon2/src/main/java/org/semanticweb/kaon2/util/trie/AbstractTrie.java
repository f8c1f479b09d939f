/*
 * Provides the storage behind tries: a NodeManager keeps each node as four ints in one flat int
 * array, addressed by array offset, and an ObjectIndex keeps objects in an Object array addressed
 * by integer index. A trie may extend a parent trie: its NodeManager shares the parent's array but
 * allocates above the parent's nodes, and its root starts with the parent root's child and leaf
 * lists. Before a list that still starts in the parent's region is changed, the ensure...CanChange
 * methods copy it into the child's region. The parent is expected to stay unchanged while a child
 * trie exists.
 */
package org.semanticweb.kaon2.util.trie;

/**
 * Abstract base class for tries.
 *
 */
public abstract class AbstractTrie {

    /**
     * If this is not a root trie, then this is the parent trie.
     *
     */
    protected final AbstractTrie m_parentTrie;

    /**
     * The NodeManager used to store all nodes in the trie.
     *
     */
    protected final NodeManager m_nodeManager;

    /**
     * The root node of the trie.  Note that this is always an index
     * in the node manager.
     */
    protected final int m_root;

    /**
     * Constructs a new trie that can store values.
     *
     */
    public AbstractTrie() {
        m_parentTrie=null;

        m_nodeManager=new NodeManager();
        // The root is the first node allocated, so its index equals the manager's first node;
        // clear relies on getting this same index back.
        m_root=m_nodeManager.newNode();
        // now valid node is (-1,-1,-1,-1)=(nodeSymbol,next,firstChild,firstLeaf)=(-1,-1,-1,-1)
        m_nodeManager.setNodeSymbol(m_root,-1);
        m_nodeManager.setNextNode(m_root,-1);        
        m_nodeManager.setFirstChildNode(m_root,-1);
        m_nodeManager.setFirstLeafNode(m_root,-1);
    }

    /**
     * Constructs a new trie that can store values.
     *
     * @param extend The parent trie, if this new trie should be able to see all the
     *               nodes of the parent trie.  The parent trie must not be modified while
     *               the child trie exists.
     */
    public AbstractTrie(AbstractTrie extend) {
        m_parentTrie=extend;

        // The child manager shares the parent's array but starts allocating above the parent's
        // last node.
        m_nodeManager=new NodeManager(m_parentTrie.m_nodeManager);
        m_root=m_nodeManager.newNode();
        m_nodeManager.setNodeSymbol(m_root,-1);
        m_nodeManager.setNextNode(m_root,-1); 
        
        // now make all the leaf and children pointed anywhere that the parent root pointed
        m_nodeManager.setFirstChildNode(m_root,m_nodeManager.getFirstChildNode(m_parentTrie.m_root));
        m_nodeManager.setFirstLeafNode(m_root,m_nodeManager.getFirstLeafNode(m_parentTrie.m_root));
    }

    /**
     * Removes all entries, but keeps allocated memory for further use.
     *
     */
    public void clear() {
        // Resetting the manager drops every node of this trie, including the root, while keeping
        // the array allocated.
        m_nodeManager.clear();

        // reallocates the root node
        m_nodeManager.newNode();        
        m_nodeManager.setNodeSymbol(m_root,-1);
        m_nodeManager.setNextNode(m_root,-1);

        // if no parent, then just make all the leaf and children pointed at -1
        // otherwise make them point to where the parent root pointed
        if (m_parentTrie==null) {
            m_nodeManager.setFirstChildNode(m_root,-1);
            m_nodeManager.setFirstLeafNode(m_root,-1);
        }
        else {
            m_nodeManager.setFirstChildNode(m_root,m_nodeManager.getFirstChildNode(m_parentTrie.m_root));
            m_nodeManager.setFirstLeafNode(m_root,m_nodeManager.getFirstLeafNode(m_parentTrie.m_root));
        }
    }

    // -----------------------------------------------------

    /**
     * Used to store the nodes of tries and the leaf nodes.  Each node or 
     * leaf is assigned an integer ID, which is its index in the node array.
     *
     */
    protected static final class NodeManager {
        /**
         * Each node takes NODE_SIZE consecutive ints, and a node's ID is the offset of its first
         * int, so IDs step by four; the array grows by NODES_PER_PAGE nodes at a time.
         */
        protected static final int NODE_SIZE = 4;
        protected static final int NODES_PER_PAGE = 10000;

        protected static final int NODE_SYMBOL = 0;
        /**
         * Leaf nodes reuse slot 0, the symbol slot of inner nodes, for the previous link of their
         * doubly linked list; slot 1 is the next link for both kinds and also links free nodes.
         */
        protected static final int LEAF_NODE_PREVIOUS = 0;
        protected static final int NODE_NEXT = 1;
        protected static final int NODE_FIRST_CHILD = 2;
        protected static final int NODE_FIRST_LEAF = 3;
        
        protected final NodeManager m_parent;
        protected int[] m_nodes;
        /**
         * Nodes below m_firstNode belong to the parent manager; lists found there are copied
         * before they are changed.
         */
        protected final int m_firstNode;
        /**
         * m_lastNode is the last node taken from the unused frontier; m_firstFreeNode heads a free
         * list linked through the next slot, whose end is the frontier node marked by next -1.
         */
        protected int m_lastNode;
        protected int m_firstFreeNode;

        public NodeManager() {
            m_parent=null;
            m_nodes=new int[NODES_PER_PAGE*NODE_SIZE];
            // Marks slot 0 as the frontier, so the first newNode call returns 0 and advances the
            // frontier to 4.
            m_nodes[NODE_NEXT]=-1;
            
            m_firstNode=0;
            m_lastNode=-1;
            m_firstFreeNode=m_firstNode;
        }

        public NodeManager(NodeManager parent) {
            m_parent=parent;
            m_nodes=m_parent.m_nodes;

            // Starts two node sizes past the parent's last node, skipping the frontier node the
            // parent has marked as its next free node; e.g. a parent last node of 40 gives a first
            // node of 48.
            m_firstNode=m_parent.m_lastNode+NODE_SIZE*2;
            m_lastNode=m_firstNode-1;
            m_firstFreeNode=m_firstNode;
            // The first node may lie past the shared array's end, so the array is grown before its
            // next slot is written.
            ensureNodeExists(m_firstFreeNode);
            m_nodes[m_firstFreeNode+NODE_NEXT]=-1;
        }

        public void clear() {
            // Forgets every node allocated by this manager, including any on the free list, and
            // makes the first node the frontier again.
            m_lastNode=m_firstNode-1;
            m_firstFreeNode=m_firstNode;
            m_nodes[m_firstFreeNode+NODE_NEXT]=-1;
        }

        public int newNode() {
            int newNode=m_firstFreeNode;
            // A next link of -1 marks the frontier node: taking it moves the frontier forward one
            // node, growing the array if needed; otherwise the node comes from the free list and
            // its successor becomes the new head.
            int nextFree=m_nodes[m_firstFreeNode+NODE_NEXT];
            if (nextFree==-1) {
                m_firstFreeNode+=NODE_SIZE;
                ensureNodeExists(m_firstFreeNode);
                m_nodes[m_firstFreeNode+NODE_NEXT]=-1;
                m_lastNode=newNode;
            }
            else
                m_firstFreeNode=nextFree;
            
            return newNode;
        }

        protected void setNodes(int[] newArray) {
            // The new array is passed up the parent chain so that parent managers sharing this
            // storage keep reading the same array after growth.
            m_nodes=newArray;
            if (m_parent!=null) 
                m_parent.setNodes(newArray);
        }

        protected void ensureNodeExists(int nodeIndex) {
            // Node offsets are multiples of four and the array grows in whole pages, so checking a
            // node's first int is enough for all four to exist.
            if (nodeIndex>=m_nodes.length) {
                int[] newArray=new int[m_nodes.length+NODE_SIZE*NODES_PER_PAGE];
                System.arraycopy(m_nodes,0,newArray,0,m_nodes.length);
                setNodes(newArray);
            }
        }

        public void deleteNode(int nodeIndex) {
            // Pushes the node onto the head of the free list, so the next newNode call reuses it.
            int previousFree=m_firstFreeNode;
            m_nodes[nodeIndex+NODE_NEXT]=previousFree;
            m_firstFreeNode=nodeIndex;
        }

        public int getNodeSymbol(int node) {
            return m_nodes[node+NODE_SYMBOL];
        }

        public int getNextNode(int node) {
            return m_nodes[node+NODE_NEXT];
        }

        public int getFirstChildNode(int node) {
            return m_nodes[node+NODE_FIRST_CHILD];
        }

        public int getFirstLeafNode(int node) {
            return m_nodes[node+NODE_FIRST_LEAF];
        }

        public void setNodeSymbol(int node,int symbolIndex) {
            m_nodes[node+NODE_SYMBOL]=symbolIndex;
        }
        
        public void setNextNode(int node,int nextNodeIndex) {
            m_nodes[node+NODE_NEXT]=nextNodeIndex;
        }
        
        public void setFirstChildNode(int node,int childNodeIndex) {
            m_nodes[node+NODE_FIRST_CHILD]=childNodeIndex;
        }

        public void setFirstLeafNode(int node,int leafNodeIndex) {
            m_nodes[node+NODE_FIRST_LEAF]=leafNodeIndex;
        }

        public void copyNodes(int from,int to) {
            m_nodes[to++]=m_nodes[from++];
            m_nodes[to++]=m_nodes[from++];
            m_nodes[to++]=m_nodes[from++];
            m_nodes[to++]=m_nodes[from++];
        }

        public void ensureChildrenCanChange(int node) {
            int childNode=getFirstChildNode(node);
            // Only a child list starting in the parent's region is copied; the whole sibling list
            // is duplicated into this manager, while the copies still point at the original
            // grandchildren, which are copied in turn when they are changed.
            if (childNode!=-1 && childNode<m_firstNode) {
                int previousNewNode=-1;
                while (childNode!=-1) {
                    int newNode=newNode();
                    // Copying all four slots keeps the original's next of -1 on the last copy,
                    // which ends the new list.
                    copyNodes(childNode,newNode);
                    if (previousNewNode==-1)
                        setFirstChildNode(node,newNode);
                    else
                        setNextNode(previousNewNode,newNode);
                    previousNewNode=newNode;
                    childNode=getNextNode(childNode);
                }
            }
        }

        public int getChildNode(int node,int symbolIndex) {
            int existingChild=getFirstChildNode(node);
            while (existingChild!=-1) {
                int existingSymbolIndex=getNodeSymbol(existingChild);
                // Siblings are kept in descending symbol order, so meeting a smaller symbol means
                // the wanted one is absent.
                if (existingSymbolIndex==symbolIndex)
                    return existingChild;
                else if (existingSymbolIndex<symbolIndex)
                    return -1;
                existingChild=getNextNode(existingChild);
            }
            return -1;
        }

        public int getChildNodeCreateOnDemand(int node,int symbolIndex) {
            ensureChildrenCanChange(node);
            int existingChild=getFirstChildNode(node);
            int previousChild=-1;
            while (existingChild!=-1) {
                int existingSymbolIndex=getNodeSymbol(existingChild);
                if (existingSymbolIndex==symbolIndex) {                
                    return existingChild;
                }
                else if (existingSymbolIndex<symbolIndex) {
                    // Stopping at the first smaller symbol keeps descending order; e.g. with
                    // children 9, 5, 2, a new 7 is linked between 9 and 5, and a new 1 is appended
                    // after 2.
                    break;
                }
                previousChild=existingChild;
                existingChild=getNextNode(existingChild);
            }
   
            // not found: insert a new child before the first child with a smaller symbol, or at the end
            int newChild=newNode();
            setNodeSymbol(newChild,symbolIndex);
            setNextNode(newChild,existingChild);
            setFirstChildNode(newChild,-1);
            setFirstLeafNode(newChild,-1);
            
            if (previousChild==-1)
                setFirstChildNode(node,newChild);
            else
                setNextNode(previousChild,newChild);
            
            return newChild;
        }

        public int getPreviousLeafNode(int node) {
            return m_nodes[node+LEAF_NODE_PREVIOUS];
        }

        public void setPreviousLeafNode(int node,int previousLeafIndex) {
            m_nodes[node+LEAF_NODE_PREVIOUS]=previousLeafIndex;
        }
        
        public void ensureLeavesCanChange(int node) {
            int leafNode=getFirstLeafNode(node);
            if (leafNode!=-1 && leafNode<m_firstNode) {
                int previousNewNode=-1;
                while (leafNode!=-1) {
                    int newNode=newNode();
                    // The first-child slot is the only slot carried over from each leaf; the
                    // previous and next links are rebuilt for the copy.
                    setFirstChildNode(newNode,getFirstChildNode(leafNode));
                    setPreviousLeafNode(newNode,previousNewNode);
                    setNextNode(newNode,-1);
                    if (previousNewNode==-1)
                        setFirstLeafNode(node,newNode);
                    else
                        setNextNode(previousNewNode,newNode);
                    previousNewNode=newNode;
                    leafNode=getNextNode(leafNode);
                }
            }
        }

        public void addLeafNode(int leafNode,int node) {
            ensureLeavesCanChange(node);

            // New leaves are pushed at the head of the node's doubly linked leaf list.
            int firstLeaf=getFirstLeafNode(node);
            setNextNode(leafNode,firstLeaf);
            setPreviousLeafNode(leafNode,-1);
            if (firstLeaf!=-1)
                setPreviousLeafNode(firstLeaf,leafNode);
            setFirstLeafNode(node,leafNode);
        }

        public void deleteLeafNode(int leafNode,int node) {
            ensureLeavesCanChange(node);

            int previousLeaf=getPreviousLeafNode(leafNode);
            int nextLeaf=getNextNode(leafNode);
            // When the leaf is the list's head, the node's first-leaf pointer moves to its
            // successor; the leaf is then returned to the free list.
            if (previousLeaf==-1)
                setFirstLeafNode(node,nextLeaf);
            else
                setNextNode(previousLeaf,nextLeaf);
            if (nextLeaf!=-1)
                setPreviousLeafNode(nextLeaf,previousLeaf);
            deleteNode(leafNode);
        }

    }    

    // -----------------------------------------------------
    
    /**
     * Used to store the contents of leaf nodes.  Each leaf is assigned an integer ID.  This ID can be used
     * to obtain a stored object for this leaf.
     *
     */
    protected static final class ObjectIndex<F> {
        /**
         * Each added object gets the next index in turn, and the array grows by OBJECTS_PER_PAGE
         * slots at a time.
         */
        protected static final int OBJECTS_PER_PAGE = 512;

        protected final ObjectIndex<F> m_parent;
        protected Object[] m_objects;
        protected int m_firstFreeObject;

        public ObjectIndex() {
            m_parent=null;
            m_objects=new Object[OBJECTS_PER_PAGE];
            m_firstFreeObject=0;
        }

        public ObjectIndex(ObjectIndex<F> parent) {
            m_parent=parent;
            // A child index shares the parent's array and continues numbering where the parent
            // stopped, so it writes above the parent's objects.
            m_objects=m_parent.m_objects;
            m_firstFreeObject=m_parent.m_firstFreeObject;
        }

        protected void setObjects(Object[] newObjects) {
            m_objects=newObjects;
            if (m_parent!=null)
                m_parent.setObjects(newObjects);            
        }

        public int addObject(F object) {
            int index=m_firstFreeObject++;
            // The array is grown as soon as the next free index reaches its length, so one slot
            // always stays spare; e.g. storing at index 511 of a 512-slot array first grows it to
            // 1024.
            if (m_firstFreeObject>=m_objects.length) {
                Object[] newArray=new Object[m_objects.length+OBJECTS_PER_PAGE];
                System.arraycopy(m_objects,0,newArray,0,m_objects.length);
                setObjects(newArray);
            }
            m_objects[index]=object;
            return index;
        }

        public void clear() {
            // A child resets to the parent's current free index, keeping the parent's objects.
            if (m_parent==null)
                m_firstFreeObject=0;
            else
                m_firstFreeObject=m_parent.m_firstFreeObject;
        }

        @SuppressWarnings("unchecked")
        public F getObject(int index) {
            // The cast is unchecked; entries reach this array through addObject as F values.
            return (F)m_objects[index];
        }
    }

}
