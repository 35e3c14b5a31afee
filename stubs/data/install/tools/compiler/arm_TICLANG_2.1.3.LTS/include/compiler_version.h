/* Version header of the TICLANG 2.1.3.LTS compiler installed in this folder. */
#define __STANDIN_COMPILER__ "TICLANG 2.1.3.LTS"
